/*
 * Shows a full-screen lock overlay that imitates a fingerprint reader: the user holds the
 * fingerprint image, and the length of the hold alone decides whether access is granted. onCreate
 * attaches the overlay window, loadSettings copies preferences into fields, and one shared touch
 * listener runs the granted or denied flow, which may switch to a four-digit PIN pad before
 * dismissLock removes the overlay and finishes the activity. Two background threads keep the clock
 * and a periodic tick hook updated on the UI thread until the activity is finishing. A broadcast
 * receiver closes the overlay when a call is ringing or active, and several paths write an
 * "isLockOn" preference and broadcast lock-state intents for other components.
 */
package com.galbera.fingerprint;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.view.MotionEventCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Stack;

import utils.StatusBar;

/**
 * The activity's own window stays beneath the overlay and still receives key events, because the
 * overlay is added as not focusable; it also listens for MediaPlayer completion.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainActivity extends Activity implements MediaPlayer.OnCompletionListener {

    /**
     * Static so other code can reach it; set in onCreate before lockView is attached, and used
     * again by dismissLock and the receiver to remove the overlay.
     */
    public static WindowManager windowManager;
    /**
     * Root of the inflated lock layout, attached as a system overlay; every view lookup in this
     * class goes through it, so it must exist before loadSettings runs.
     */
    public static ViewGroup lockView;


    /**
     * Set when an interstitial is about to be shown, so dismissLock skips its own finish() and
     * leaves finishing to the ad callback.
     */
    boolean startAppShown = false;

    private StartAppAd startAppAd = new StartAppAd(this);
    /**
     * Last created activity, set in onCreate and returned by getInstance.
     */
    static MainActivity instance;

    /**
     * Static handles to the running activity; onDestroy sets activity back to null, so callers
     * must check for null after teardown.
     */
    public static Context context;
    public static Activity activity;

    private StatusBar statusBar;

    private ImageView fingerprintButton, fingerprintImage, lockImage, cancelButton;
    private TextView clockText, periodText, dateText;
    private RelativeLayout container = null;

    private LinearLayout textWrapper;

    private ScaleAnimation pulseAnimation;


    private boolean use24Hour = true;
    private boolean unusedFlag = false;
    private boolean pinPending = false;

    private Thread clockThread;
    private Thread refreshThread;

    private boolean vibrateEnabled = false;
    private boolean pinEnabled = false;

    /**
     * True while the PIN pad replaces the fingerprint views; onBackPressed only acts when this is
     * set.
     */
    private boolean pinMode = false;

    int tickCount;

    private int screenWidth;
    FrameLayout fingerprintContainer;
    public int screenHeight;
    public int fingerprintContainerHeight;

    /**
     * pressDuration is the last hold time in milliseconds, with -1 meaning no press yet.
     * unlockSeconds is the target hold time; loadSettings stores the saved duration plus one, so
     * the default of 3 becomes 4.
     */
    int pressDuration = 0, unlockSeconds = 1;

    boolean wasLocked = false;
    private TelephonyManager telephonyManager;

    private MyApplication application;
    BroadcastReceiver phoneReceiver;
    SharedPreferences prefs;

    View.OnTouchListener touchListener;
    private RelativeLayout pinContainer = null;

    /**
     * Counts denied holds. The denial path dismisses the lock on the third denial when no PIN is
     * set, and dismissLock shows ads only after two or more denials.
     */
    int failedAttempts;

    Typeface robotoLight, robotoBold;


    private AnimationDrawable frameAnimation;
    /**
     * Digits entered on the PIN pad, in order; its size drives the four step indicators, and
     * reaching four triggers the comparison.
     */
    private Stack<Integer> pinStack = new Stack<Integer>();
    /**
     * Expected PIN, replaced in loadSettings by the saved preference; compared as a string against
     * the joined digits.
     */
    private String pinValue = "0000";

    Bundle savedState;

    /**
     * Window parameters for the overlay, built once in onCreate and passed to addView.
     */
    protected WindowManager.LayoutParams layoutParams;



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            onFocusGained();
        }
    }

    @SuppressLint("NewApi")
    public void onFocusGained() {

    }

    /**
     * Order matters here. The overlay is inflated and attached before loadSettings so that
     * loadSettings can find its views, and container, which loadSettings assigns, is needed right
     * after for the layout listener.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;

        context = this;
        activity = this;
        failedAttempts = 0;

        // Registered on the application context for screen-on and phone-state broadcasts;
        // onDestroy unregisters it from the same context.
        phoneReceiver = new PhoneStateReceiver();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        getApplicationContext().registerReceiver(phoneReceiver,
                intentFilter);

        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.INTERSTITIAL);

        telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Initial display height; the container's measured height replaces it once the first
        // layout pass completes.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        Display display = getWindowManager().getDefaultDisplay();

        // Display.getSize needs API level 13, so older devices read the width directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        } else {
            screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            getWindowManager().getDefaultDisplay().getHeight();
        }

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        getWindowManager().getDefaultDisplay().getHeight();

        // Settings and the isLockOn and showStartApp flags all live in this private preferences
        // file.
        prefs = getApplicationContext().getSharedPreferences(
                "gogonea", Context.MODE_PRIVATE);

        // A full-screen, system-level window drawn above other apps. FLAG_NOT_FOCUSABLE keeps key
        // input with the activity window beneath, which is why onKeyDown and onBackPressed still
        // run while the overlay is shown.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSPARENT);

        // Applied only above API 17; keeps the overlay in portrait while following the sensor.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }

        layoutParams.gravity = Gravity.BOTTOM;

        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent because the window manager owns the view once addView is
        // called; addView fails without the permission this window type requires.
        lockView = (ViewGroup) inflater.inflate(R.layout.activity_lockscreen, null);
        windowManager.addView(lockView, layoutParams);

        // Shake for a wrong PIN: three 100 ms slides measured in fractions of the view's own
        // width, going 0 to -10%, then -10% to +10%, then +10% back to -10%.
        final TranslateAnimation shakeLeft =  new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF,-0.1f,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0);
        final TranslateAnimation shakeRight =  new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.1f,Animation.RELATIVE_TO_SELF,0.1f,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0);
        final TranslateAnimation shakeBack =  new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.1f,Animation.RELATIVE_TO_SELF,-0.1f,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0);
        shakeLeft.setDuration(100);
        shakeRight.setDuration(100);
        shakeBack.setDuration(100);

        // The start offsets of 100 and 200 ms chain the three slides into one 300 ms sweep, and
        // the set shares one interpolator; its end listener is added later, when a wrong PIN
        // starts it.
        final AnimationSet shakeAnimation = new AnimationSet(true);
        shakeAnimation.addAnimation(shakeLeft);
        shakeAnimation.addAnimation(shakeRight);
        shakeRight.setStartOffset(100);
        shakeAnimation.addAnimation(shakeBack);
        shakeBack.setStartOffset(200);
        shakeAnimation.setRepeatCount(2);

        robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        Typeface robotoThin = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
        robotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");


        tickCount = 0;


        instance = this;
        application = (MyApplication) getApplication();

        // Must run after lockView exists and before the container listener below, because it
        // assigns container.
        loadSettings();

        Typeface fontClock = Typeface.createFromAsset(getAssets(), "fonts/HLUL_.ttf");
        clockText = (TextView) lockView.findViewById(R.id.clock_big);
        clockText.setTypeface(robotoThin);

        Typeface helvetica = Typeface.createFromAsset(getAssets(), "fonts/Helvetica LT 45 Light.ttf");
        dateText = (TextView) lockView.findViewById(R.id.date);
        dateText.setTypeface(robotoLight);


        periodText = (TextView) lockView.findViewById(R.id.period);
        periodText.setTypeface(robotoThin);

        /**
         * Grab the container height once the layout has been measured.
         */
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                screenHeight = container.getMeasuredHeight();
            }
        });

        textWrapper = (LinearLayout)lockView.findViewById(R.id.textWrapper);
        cancelButton = (ImageView) lockView.findViewById(R.id.cancel_btn);
        lockImage = (ImageView) lockView.findViewById(R.id.lockImg);
        fingerprintButton = (ImageView) lockView.findViewById(R.id.button);

        // measure(0, 0) measures with UNSPECIFIED in both directions, giving the image's natural
        // size before layout; those sizes set the pulse pivot.
        fingerprintButton.measure(0,0);

        int imageHeight = fingerprintButton.getMeasuredHeight();
        int imageWidth = fingerprintButton.getMeasuredWidth();

        fingerprintContainer = (FrameLayout) lockView.findViewById(R.id.fingeprintContainer);

        fingerprintImage = (ImageView) lockView.findViewById(R.id.fingerprint);
        // The background drawable holds the scanning frame animation played while the finger is
        // down.
        fingerprintImage.setBackgroundResource(R.drawable.lock_animation);

        frameAnimation = (AnimationDrawable) fingerprintImage.getBackground();

        fingerprintContainer.measure(0, 0);
        fingerprintContainerHeight = fingerprintContainer.getMeasuredHeight();

        // -1 marks that no hold has been measured yet.
        pressDuration = -1;

        // Shrinks to 85% and back around the image centre, with the pivot in absolute pixels from
        // the measurement above. At 750 ms with REVERSE mode, one shrink-and-grow cycle takes 1.5
        // s, and it repeats until cancelled on success.
        pulseAnimation = new ScaleAnimation(1.0f, 0.85f, 1.0f, 0.85f,
                (imageWidth / 2),
                (imageHeight / 2));
        pulseAnimation.setStartOffset(0);
        pulseAnimation.setDuration(750);
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        fingerprintButton.startAnimation(pulseAnimation);


        // Shared by the fingerprint button and image: a press starts the scanning frames, and the
        // release times the hold to decide grant or deny. The same object is reattached after a
        // denial and after leaving the PIN pad.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only down and up are handled; moves and cancels fall through and are still
                // consumed by returning true.
                switch (MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN:
                        lockImage.setImageResource(R.drawable.press_to_unlock);
                        // Clearing the foreground bitmap lets the background frame animation show
                        // while the finger stays down.
                        fingerprintImage.setImageBitmap(null);
                        frameAnimation.start();
                        Log.d("FRAME ANIMATION", "FRAME ANIMATION - starting the animation, action down");
                        break;

                    case MotionEvent.ACTION_UP:
                        Log.d("FRAME ANIMATION", "FRAME ANIMATION - stopping the animation, action up");
                        frameAnimation.stop();
                        // Hold time in milliseconds, from the gesture's down event to this up
                        // event.
                        pressDuration = (int)(event.getEventTime() - event.getDownTime());

                        // Accepts only holds strictly within 500 ms either side of the target.
                        // With unlockSeconds 4 the window is 3501 to 4499 ms: a 4000 ms hold
                        // unlocks, while exactly 3500 or 4500 ms is denied.
                        if (pressDuration > unlockSeconds * 1000 - 500 && pressDuration < unlockSeconds * 1000 + 500) {
                            fingerprintImage.setImageResource(R.drawable.unlocked_ok);
                            lockImage.setImageResource(R.drawable.access_granted);

                            pulseAnimation.cancel();

                            // Records the device as unlocked in preferences as soon as the hold is
                            // accepted, before any PIN is checked.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("isLockOn");
                            editor.putBoolean("isLockOn", false);
                            editor.commit();
                            editor.apply();

                            // Detaching both listeners stops further holds from restarting the
                            // flow during the 1.5 s delay.
                            fingerprintButton.setOnTouchListener(null);
                            fingerprintImage.setOnTouchListener(null);

                            // After 1.5 s of the granted images, this either switches to the PIN
                            // pad or, with no PIN set, stops the pulse and dismisses.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (pinEnabled) {

                                        pinContainer = (RelativeLayout)lockView.findViewById(R.id.pin_container);

                                        // From here on, Back returns to the fingerprint views
                                        // instead of being ignored.
                                        pinMode = true;

                                        fingerprintButton.setVisibility(View.GONE);
                                        fingerprintImage.setVisibility(View.GONE);
                                        lockImage.setVisibility(View.GONE);
                                        fingerprintContainer.setVisibility(View.GONE);
                                        textWrapper.setVisibility(View.GONE);
                                        RelativeLayout clockPanel = (RelativeLayout) lockView.findViewById(R.id.clock_container);
                                        clockPanel.setVisibility(View.GONE);

                                        pinContainer.setBackgroundResource(R.drawable.background);
                                        pinContainer.setVisibility(View.VISIBLE);

                                        cancelButton = (ImageView) lockView.findViewById(R.id.cancel_btn);
                                        cancelButton.setVisibility(View.VISIBLE);

                                        // Per-key handler: dims the key while pressed and appends
                                        // its value on release. Button labels must parse as
                                        // integers, or parseInt throws.
                                        View.OnTouchListener touchListener = new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                Button button = (Button)v;

                                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                    v.setAlpha(0.5f);
                                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                                    v.setAlpha(1.0f);

                                                    pinStack.add(Integer.parseInt((String) button.getText()));

                                                    updatePinSteps();

                                                    // Any entry turns the cancel key into a delete key;
                                                    // the click listener below turns it back when the
                                                    // stack empties.
                                                    if (pinStack.size() > 0) {
                                                        ((ImageView) lockView.findViewById(R.id.cancel_btn)).setImageResource(R.drawable.delete);
                                                    }

                                                    // At four digits the last dot is lit directly, then
                                                    // the digits, joined in entry order, are compared as
                                                    // a string: entering 1, 2, 3, 4 gives "1234".
                                                    if (pinStack.size() == 4) {
                                                        String stackString = pinToString(pinStack);

                                                        ((ImageView) lockView.findViewById(R.id.pin_step_4)).setImageResource(R.drawable.pin_step_on);

                                                        if (stackString.equals(pinValue)) {

                                                            // The 500 ms delay lets the fourth dot show before
                                                            // the overlay goes away.
                                                            new Handler().postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    dismissLock();
                                                                }
                                                            }, 500);

                                                        } else {

                                                            LinearLayout pinStepContainer = ((LinearLayout) lockView.findViewById(R.id.pin_step_container));

                                                            // The listener is set right after starting the
                                                            // animation and is still in place when it ends;
                                                            // setting it again on each wrong attempt replaces
                                                            // the previous one.
                                                            pinStepContainer.startAnimation(shakeAnimation);
                                                            shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                                @Override
                                                                public void onAnimationStart(Animation animation) {

                                                                }

                                                                @Override
                                                                public void onAnimationRepeat(Animation animation) {

                                                                }

                                                                @Override
                                                                public void onAnimationEnd(Animation animation) {
                                                                    // The digits are cleared, the cancel icon restored
                                                                    // and all dots turned off only after the shake
                                                                    // finishes.
                                                                    pinStack.clear();

                                                                    ((ImageView) lockView.findViewById(R.id.cancel_btn)).setImageResource(R.drawable.cancel);

                                                                    updatePinSteps();
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                                return true;
                                            }
                                        };

                                        Typeface robotoThin = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");

                                        // Collects every Button under the pad container, at any
                                        // depth, and gives each the same font and digit handler.
                                        ArrayList<View> buttons = findChildrenByClass((ViewGroup) lockView.findViewById(R.id.pin_btn_container), Button.class.getName());

                                        if (buttons.size() > 0) {
                                            for (View foundButton : buttons) {
                                                ((Button)foundButton).setTypeface(robotoThin);
                                                foundButton.setOnTouchListener(touchListener);
                                            }
                                        }

                                        TextView textview = (TextView)lockView.findViewById(R.id.enter_passcode);
                                        textview.setTypeface(robotoLight);

                                        // With digits entered, cancel removes the last one; with
                                        // none, it leaves the PIN pad through onBackPressed.
                                        cancelButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (pinStack.size() > 0) {
                                                    pinStack.remove(pinStack.size() - 1);
                                                    updatePinSteps();
                                                    if (pinStack.size() == 0) {
                                                        ((ImageView) lockView.findViewById(R.id.cancel_btn)).setImageResource(R.drawable.cancel);
                                                    }
                                                } else {
                                                    ((ImageView) lockView.findViewById(R.id.cancel_btn)).setImageResource(R.drawable.cancel);
                                                    onBackPressed();
                                                }
                                            }
                                        });

                                    } else {
                                        // No PIN configured: the accepted hold alone unlocks.
                                        pulseAnimation.cancel();
                                        dismissLock();
                                    }
                                }
                            }, 1500);

                        } else {

                            // Checked before the increment, so with no PIN the third denied hold
                            // (count already 2) dismisses the lock; the denied images below are
                            // still set afterwards.
                            if (failedAttempts >= 2 && !pinEnabled) {
                                dismissLock();
                            }

                            failedAttempts++;

                            lockImage.setImageResource(R.drawable.access_denied);

                            fingerprintImage.setImageResource(R.drawable.unlocked_denied);

                            // Touch is blocked for 1 s while the denied state shows, then the
                            // shared listener and the idle images come back.
                            fingerprintButton.setOnTouchListener(null);
                            fingerprintImage.setOnTouchListener(null);

                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    fingerprintButton.setOnTouchListener(touchListener);
                                    fingerprintImage.setOnTouchListener(touchListener);

                                    lockImage.setImageResource(R.drawable.press_to_unlock);
                                    fingerprintImage.setImageResource(R.drawable.unlocking_1);

                                }
                            }, 1000);
                        }
                        break;
                }
                return true;
            }

        };

        fingerprintButton.setOnTouchListener(touchListener);
        fingerprintImage.setOnTouchListener(touchListener);

    }

    /**
     * Returns the last activity created; null until onCreate has run.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Reads preferences into fields and sets up the status bar; it finds views in lockView, so
     * onCreate calls it after inflating the overlay.
     */
    @SuppressLint("NewApi")
    public void loadSettings() {

        container = (RelativeLayout) lockView.findViewById(R.id.container);

        pinEnabled = prefs.getBoolean(getString(R.string.preferences_lock_pin_enabled_key), false);
        pinValue = prefs.getString(getString(R.string.preferences_lock_pin_value_key), "0000");

        // Any stored value other than "24" selects 12-hour display.
        String timeMode = prefs.getString(getString(R.string.preferences_time_format_key), "24");
        use24Hour = timeMode.equals("24");

        // Stored seconds plus one become the target hold time; for example, a stored 2 gives a
        // 3000 ms target and an accepted range of 2501 to 3499 ms.
        unlockSeconds = prefs.getInt("duration", 3);
        unlockSeconds += 1;

        if (prefs.getBoolean(getString(R.string.preferences_vibrate_key), false)) {
            vibrateEnabled = true;
        }

        String defaultWallpaper = prefs.getString(getString(R.string.preferences_lock_wallpaper_key), getString(R.string.preferences_lock_wallpaper_default));

        int resId = getResources().getIdentifier(defaultWallpaper, "drawable", getApplicationContext().getPackageName());

        statusBar = new StatusBar(this, false, "#373737");

        // When this preference is false, the layout's status bar container is hidden and
        // fullscreen is cleared; when true, the activity goes fullscreen and that container is
        // shown.
        boolean statusBarDisabled = prefs.getBoolean(getString(R.string.preferences_lock_status_bar_disabled_key), false);

        if (!statusBarDisabled) {
            lockView.findViewById(R.id.status_bar_ct).setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            statusBar.show();
            statusBar.hide();
            lockView.findViewById(R.id.status_bar_ct).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Menu presses are consumed; every other key gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Never calls the default handler, so Back cannot finish the activity. It only undoes the PIN
     * pad, clearing the digits and restoring the fingerprint views, the pulse and the shared touch
     * listener.
     */
    @Override
    public void onBackPressed() {
        if (pinMode) {
            pinPending = false;
            pinMode = false;

            pinStack.clear();
            updatePinSteps();

            pinContainer.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);

            container.setBackgroundColor(Color.WHITE);

            fingerprintContainer.setVisibility(View.VISIBLE);
            textWrapper.setVisibility(View.VISIBLE);
            RelativeLayout clockPanel = (RelativeLayout) lockView.findViewById(R.id.clock_container);
            clockPanel.setVisibility(View.VISIBLE);
            fingerprintButton.setVisibility(View.VISIBLE);
            fingerprintButton.startAnimation(pulseAnimation);

            lockImage.setImageResource(R.drawable.press_to_unlock);
            lockImage.setVisibility(View.VISIBLE);

            fingerprintImage.setImageResource(R.drawable.unlocking_1);
            fingerprintImage.setVisibility(View.VISIBLE);

            fingerprintButton.setOnTouchListener(touchListener);
            fingerprintImage.setOnTouchListener(touchListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Each pause asks for this window to show over the keyguard and dismiss it, and disables the
     * keyguard through KeyguardManager, so the system lock does not come up in front of this
     * screen.
     */
    @Override
    protected void onPause() {
        super.onPause();

        startAppAd.onPause();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock("keyguard");
        lock.disableKeyguard();
    }

    /**
     * Releases the status bar helper, unregisters the receiver from the application context it was
     * registered on, and clears the static activity handle.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        statusBar.release();

        getApplicationContext().unregisterReceiver(phoneReceiver);

        activity = null;
    }

    /**
     * Depth-first search that matches the exact runtime class name, so subclasses of the requested
     * class are not collected. A nested group's matching descendants are added before the group
     * itself is tested, and a group with no children gives an empty list.
     */
    private static ArrayList<View> findChildrenByClass(ViewGroup viewGroup, String className) {
        final ArrayList<View> outViews = new ArrayList<View>();

        final int childCount = viewGroup.getChildCount();

        for(int i = 0; i < childCount; i++) {
            final View child = viewGroup.getChildAt(i);

            if(child instanceof ViewGroup) {
                outViews.addAll(findChildrenByClass((ViewGroup) child, className));
            }

            final String name = child.getClass().getName();
            if((name != null) && (name.equals(className))) {
                outViews.add(child);
            }
        }

        return outViews;
    }

    /**
     * Two branches chosen by vibrateEnabled. Both broadcast the lock-off action, remove the
     * overlay if it is still attached and, after two or more denied holds, alternate between the
     * two ad SDKs using the showStartApp flag. The vibrate branch also buzzes for 50 ms, while
     * only the other branch writes isLockOn false here.
     */
    public void dismissLock() {

        if (vibrateEnabled) {

            Intent intent = new Intent("com.scanner.lockscreen.IS_OFF");

            sendBroadcast(intent);
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(50);
            // A null window token means the overlay is no longer attached; the catch logs instead
            // of failing if the manager no longer knows the view.
            if (lockView.getWindowToken() != null) {
                try {

                    windowManager.removeView(lockView);

                } catch (IllegalArgumentException ex) {
                    Log.e("removing vg", "view not found");
                }
            }

            // Alternation: with showStartApp false, it is set true and a MobileCore interstitial
            // is tried; the next qualifying dismissal finds it true, resets it and uses StartAppAd
            // instead.
            if (failedAttempts >= 2) {
                if (prefs.getBoolean("showStartApp", false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("showStartApp");
                    editor.putBoolean("showStartApp", false);
                    editor.commit();
                    editor.apply();

                    startAppAd.onBackPressed();
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("showStartApp");
                    editor.putBoolean("showStartApp", true);
                    editor.commit();
                    editor.apply();

                    if (MobileCore.isInterstitialReady()) { // check if an interstitial is available
                        // Set before showing so the check below does not finish now; the ad
                        // callback finishes the activity once confirmed.
                        startAppShown = true;
                        MobileCore.showInterstitial(this, new CallbackResponse() {
                            @Override
                            public void onConfirmation(CallbackResponse.TYPE type) {
                                startAppShown = true;
                                finish();
                            }
                        });
                    } else {
                        Log.d("MobileCore", "MobileCore not ready yet");
                    }
                }
            }

            // Finishes immediately unless an interstitial was started above.
            if (!startAppShown) {
                finish();
            }

        } else {

            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("isLockOn");
            editor.putBoolean("isLockOn", false);
            editor.commit();
            editor.apply();
            Intent intent = new Intent("com.scanner.lockscreen.IS_OFF");

            sendBroadcast(intent);
            if (lockView.getWindowToken() != null) {
                try {

                    windowManager.removeView(lockView);

                } catch (IllegalArgumentException ex) {
                    Log.e("removing vg", "view not found");

                }
            }

            // Same alternation between the two ad SDKs as in the vibrate branch.
            if (failedAttempts >= 2) {
                if (prefs.getBoolean("showStartApp", false)) {
                    SharedPreferences.Editor editor2 = prefs.edit();
                    editor2.remove("showStartApp");
                    editor2.putBoolean("showStartApp", false);
                    editor2.commit();
                    editor2.apply();

                    startAppAd.onBackPressed();
                } else {
                    SharedPreferences.Editor editor2 = prefs.edit();
                    editor2.remove("showStartApp");
                    editor2.putBoolean("showStartApp", true);
                    editor2.commit();
                    editor2.apply();

                    // In this branch startAppShown is set only inside the callback, so the check
                    // below finishes the activity at once unless an earlier callback already set
                    // it.
                    if (MobileCore.isInterstitialReady()) { // check if an interstitial is available
                        MobileCore.showInterstitial(this, new CallbackResponse() {
                            @Override
                            public void onConfirmation(CallbackResponse.TYPE type) {
                                startAppShown = true;
                                finish();
                            }
                        });
                    } else {
                        Log.d("MobileCore", "MobileCore not ready yet");
                    }
                }
            }

            if (!startAppShown) {
                finish();
            }

        }
    }

    /**
     * Exits the whole process, not only the activity, when the playback it listens to ends.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        System.exit(0);
    }

    /**
     * Shows the overlay, disables the keyguard again and makes sure both loops run. A live thread
     * just gets an immediate refresh, while a dead or never-started one is replaced, because a
     * finished thread cannot be started again.
     */
    @Override
    public void onResume() {
        super.onResume();

        startAppAd.onResume();

        lockView.setVisibility(View.VISIBLE);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock("keyguard");
        lock.disableKeyguard();

        if (clockThread != null && clockThread.isAlive()) {
            updateClock();
        } else {
            clockThread = new ClockThread();
            clockThread.start();
        }

        if (refreshThread != null && refreshThread.isAlive()) {
            onTick();
        } else {
            refreshThread = new RefreshThread();
            refreshThread.start();
        }

    }

    /***
     * Update clock values
     */
    private void updateClock() {
        // Calendar.HOUR runs 0 to 11, so midnight and noon map to 12: 00:05 shows "12:05" with AM,
        // and 13:07 shows "1:07" with PM. 24-hour mode pads both fields, as in "09:05", and hides
        // the AM/PM label.
        int hour;

        if (use24Hour) {
            hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        } else {
            hour = Calendar.getInstance().get(Calendar.HOUR);
            if (hour == 0) {
                hour = 12;
            }
        }

        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        int amPm = Calendar.getInstance().get(Calendar.AM_PM);

        // Full weekday and month names, followed by the unpadded day of the month.
        CharSequence dateString = DateFormat.format("EEEE, MMMM d", new Date());

        if (use24Hour) {
            clockText.setText(String.format("%02d:%02d", hour, minute));
            periodText.setVisibility(View.GONE);
        } else {
            clockText.setText(String.format("%d:%02d", hour, minute));
            periodText.setText((amPm == Calendar.AM) ? "AM" : "PM");
            periodText.setVisibility(View.VISIBLE);
        }

        dateText.setText(dateString);

    }

    /**
     * All UI changes in the continuously running loop should go here.
     */
    private void onTick() {

    }


    /**
     * Continuous "loop" for updating date & time data in the lock screen
     */
    public class ClockThread extends Thread {

        @Override
        public void run() {
            // Each pass posts updateClock to the UI thread, the only thread allowed to touch
            // views, then sleeps until about one second past the next whole minute. At 45.3 s past
            // a minute, now % 60000 is 45300, so it sleeps 14700 + 1000 = 15700 ms and wakes 1.0 s
            // into the next minute. The loop ends when the activity is finishing or the thread is
            // interrupted.
            Activity activity = MainActivity.this;
            try {
                while (!activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateClock();
                        }
                    });

                    long now = new Date().getTime();

                    // Sleep to the next minute to update the clock again.
                    Thread.sleep((60 * 1000 - now % (60 * 1000)) + 1000);

                }
            } catch (InterruptedException e) {
            }
        }

    };


    /**
     * Continuous "loop" for all updating UI elements
     */
    public class RefreshThread extends Thread {

        @Override
        public void run() {
            // Posts onTick to the UI thread about every 90 ms until the activity is finishing; an
            // interrupt ends the loop quietly.
            Activity activity = MainActivity.this;
            try {
                while (!activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onTick();
                        }
                    });

                    Thread.sleep(90);

                }
            } catch (InterruptedException e) {
            }
        }

    }

    /**
     * Closes the lock whenever a call needs the screen: it broadcasts the lock-on action, removes
     * the overlay if it is attached, and finishes the activity.
     */
    public class PhoneStateReceiver extends BroadcastReceiver {

        boolean wasRinging = false;
        boolean wasOffHook = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int callState = telephonyManager.getCallState();
                Log.d("state", "Value of state is callState " + callState);

                String action = intent.getAction();
                Log.d("state", "Value of state is intent action" + action);


                // Screen-on path: any call state other than idle closes the lock at once.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                    if(telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {

                        final Intent intentCall = new Intent(
                                "com.scanner.lock.galbera.fingerprint" + ".IS_ON");
                        sendBroadcast(intentCall);

                        if (lockView.getWindowToken() != null) {
                            try {
                                windowManager.removeView(lockView);
                            } catch (IllegalArgumentException ex) {
                                Log.e("removing vg", "view not found");
                            }
                        }

                        finish();
                    }

                    // A screen-on broadcast that carries a call-state extra also closes the lock,
                    // after recording isLockOn as true.
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    if (state != null) {

                        SharedPreferences.Editor editor = prefs.edit();
                                  editor.putBoolean("isLockOn", true);
                                  editor.commit();

                        Log.d("PHONE RECEIVER", "VALUE OF IsLockON ALERT!!!!!!!!!!!!!!!!!!!!: " + prefs.getBoolean("isLockOn", false));

                        Intent intentCall = new Intent(
                                "com.scanner.lock.galbera.fingerprint" + ".IS_ON");
                        sendBroadcast(intentCall);

                        if (lockView.getWindowToken() != null) {
                            try {

                                windowManager.removeView(lockView);

                            } catch (IllegalArgumentException ex) {
                                Log.e("removing vg", "view not found");
                            }
                        }

                        finish();
                    }


                }else {

                    // Phone-state path: ringing or off-hook stores isLockOn as true and broadcasts
                    // the lock-on action with an extra before closing, while idle changes nothing.
                    // The surrounding catch ignores any exception, including one from a missing
                    // state extra.
                    String stateString = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                    if (stateString.equals(TelephonyManager.EXTRA_STATE_RINGING) || stateString.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

                        SharedPreferences.Editor editor = prefs.edit();
                                  editor.putBoolean("isLockOn", true);
                                  editor.commit();

                        Log.d("PHONE RECEIVER", "VALUE OF IsLockON ALERT!!!!!!!!!!!!!!!!!!!!: " + prefs.getBoolean("isLockOn", false));
                        Log.d("PHONE RECEIVER", "PHONE RECEIVER calling, closing activity 11111");
                        Intent intentCall = new Intent(
                                "com.scanner.lock.galbera.fingerprint" + ".IS_ON");
                        intentCall.putExtra("extra", "YES");
                        sendBroadcast(intentCall);

                        if (lockView.getWindowToken() != null) {
                            try {

                                windowManager.removeView(lockView);

                            } catch (IllegalArgumentException ex) {
                                Log.e("removing vg", "view not found");
                            }
                        }
                        finish();
                    }

                }

            }catch (Exception e){

            }



        }
    }

    /**
     * Dot n is lit when more than n - 1 digits are entered, so two digits light dots 1 and 2 and
     * leave 3 and 4 off. Does nothing when the PIN is disabled.
     */
    public void updatePinSteps() {
        if (pinEnabled) {
            if (pinStack.size() > 0) {
                ((ImageView) lockView.findViewById(R.id.pin_step_1)).setImageResource(R.drawable.pin_step_on);
            } else {
                ((ImageView) lockView.findViewById(R.id.pin_step_1)).setImageResource(R.drawable.pin_step_off);
            }

            if (pinStack.size() > 1) {
                ((ImageView) lockView.findViewById(R.id.pin_step_2)).setImageResource(R.drawable.pin_step_on);
            } else {
                ((ImageView) lockView.findViewById(R.id.pin_step_2)).setImageResource(R.drawable.pin_step_off);
            }

            if (pinStack.size() > 2) {
                ((ImageView) lockView.findViewById(R.id.pin_step_3)).setImageResource(R.drawable.pin_step_on);
            } else {
                ((ImageView) lockView.findViewById(R.id.pin_step_3)).setImageResource(R.drawable.pin_step_off);
            }

            if (pinStack.size() > 3) {
                ((ImageView) lockView.findViewById(R.id.pin_step_4)).setImageResource(R.drawable.pin_step_on);
            } else {
                ((ImageView) lockView.findViewById(R.id.pin_step_4)).setImageResource(R.drawable.pin_step_off);
            }
        }
    }


    /**
     * Joins the digits from the bottom of the stack to the top, which is entry order, so a stack
     * pushed with 5, 0, 9, 1 gives "5091".
     */
    private static String pinToString(Stack<Integer> stack) {
        String builder = "";
        Iterator<Integer> iterator = stack.iterator();
        while (iterator.hasNext()) {
            Integer p = iterator.next();
            builder += Integer.toString(p);
        }
        return builder;
    }
}
