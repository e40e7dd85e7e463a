/*
 * Robolectric tests that launch MainActivity and drive its lock view, which lives in a
 * window-manager overlay held in the static MainActivity.lockView. They simulate holds on the
 * fingerprint pad, PIN key taps, key events and phone-state broadcasts. Holds and taps are built
 * from MotionEvents whose timestamps carry the hold length, and the paused main looper is advanced
 * with idleFor so the activity's delayed steps can run. Settings are written to the "gogonea"
 * preferences before launch. Outcomes are read from view visibility, drawable resource ids,
 * preference values, sent broadcasts and the lines logged by the ad stubs.
 */
package com.galbera.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ironsource.mobilcore.MobileCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests write settings here with commit, which writes synchronously, before calling launch, so
     * the activity sees them when it starts.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("gogonea", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Every test must call launch first, otherwise controller is null and this throws; only the
     * last launched activity is finished.
     */
    @After
    public void stopThreads() {
        controller.get().finish();
    }

    private String key(int id) {
        return app.getString(id);
    }

    private View view(int id) {
        // Views are looked up in the static lock view rather than the activity's content view,
        // because the lock screen is drawn in that overlay.
        return MainActivity.lockView.findViewById(id);
    }

    private TextView text(int id) {
        return (TextView) view(id);
    }

    private int image(int id) {
        // Yields the resource id Robolectric recorded for the drawable, so tests compare against
        // R.drawable constants instead of Drawable objects.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean padListening() {
        // These tests take a touch listener on the pad as the sign that it accepts holds; the
        // listener is gone while a refusal is shown.
        return shadowOf(view(R.id.button)).getOnTouchListener() != null;
    }

    private void idleFor(long millis) {
        // Advances the paused main looper's clock, running every posted task that falls due within
        // millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The clock thread posts its first update: idle the main looper until it is there. */
    private void waitForClock() throws InterruptedException {
        // At most 100 tries of 20 ms real time, about two seconds; if the clock is still empty
        // after that, the caller's assertions fail.
        for (int i = 0; i < 100 && text(R.id.clock_big).getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void touch(View target, long downTime, long eventTime, int action) {
        target.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, 10, 10, 0));
    }

    private void hold(long millis) {
        // The held time exists only in the two events' timestamps. Both events are sent at once
        // and no looper time passes, so any step the activity posts after the release still needs
        // idleFor.
        long down = SystemClock.uptimeMillis();
        touch(view(R.id.button), down, down, MotionEvent.ACTION_DOWN);
        touch(view(R.id.button), down, down + millis, MotionEvent.ACTION_UP);
    }

    /** Three holds far too short to unlock, each waited out. */
    private void missThreeTimes() {
        for (int i = 0; i < 3; i++) {
            hold(100);
            // 1000 ms is the pause after a refusal during which the pad ignores touches, as
            // refusedHoldsWaitThenThirdDismissesWithInterstitial checks; without it the next hold
            // would not count.
            idleFor(1000);
        }
    }

    private void pressDigits(String digits) {
        ViewGroup pad = (ViewGroup) view(R.id.pin_btn_container);
        // Each digit taps every button whose label equals it, and a digit with no matching button
        // is skipped silently; every child of the container is cast to Button.
        for (char digit : digits.toCharArray()) {
            for (int i = 0; i < pad.getChildCount(); i++) {
                Button button = (Button) pad.getChildAt(i);
                if (button.getText().toString().equals(String.valueOf(digit))) {
                    long now = SystemClock.uptimeMillis();
                    touch(button, now, now, MotionEvent.ACTION_DOWN);
                    touch(button, now, now, MotionEvent.ACTION_UP);
                }
            }
        }
    }

    private Intent sent(String action) {
        // Returns the first broadcast with that action, or null when none was sent.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).findFirst().orElse(null);
    }

    private void assertLockDismissed(MainActivity activity) {
        // Runs any posted work first, then checks the three signs of a dismissal: the IS_OFF
        // broadcast, the lock view detached from the window manager, and the activity finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(sent("com.scanner.lockscreen.IS_OFF"));
        assertNull(MainActivity.lockView.getWindowToken());
        assertTrue(activity.isFinishing());
    }

    private MainActivity enterPinMode(String pin) {
        prefs.edit().putBoolean(key(R.string.preferences_lock_pin_enabled_key), true)
                .putString(key(R.string.preferences_lock_pin_value_key), pin).commit();
        MainActivity activity = launch();
        // A 4000 ms hold passes with the default duration; with a PIN set, that success opens the
        // PIN pad after the 1500 ms wait instead of dismissing the lock.
        hold(4000);
        idleFor(1500);
        return activity;
    }

    @Test
    public void launchPutsLockViewWithClockAndDate() throws Exception {
        MainActivity activity = launch();
        waitForClock();

        assertNotNull(MainActivity.lockView.getWindowToken());
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(R.id.clock_big).getText().toString());
        assertEquals(View.GONE, view(R.id.period).getVisibility());
        assertEquals(new SimpleDateFormat("EEEE, MMMM d").format(new Date()), text(R.id.date).getText().toString());
        assertTrue(padListening());
        assertEquals(View.GONE, view(R.id.status_bar_ct).getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void holdForTheSetTimeUnlocks() {
        prefs.edit().putInt("duration", 1).commit();
        MainActivity activity = launch();

        // With duration 1 a 2000 ms hold is enough, while with no duration set the other tests
        // expect 4000 ms to pass and both 3400 ms and 4600 ms to be refused.
        hold(2000);
        assertEquals(R.drawable.access_granted, image(R.id.lockImg));
        assertEquals(R.drawable.unlocked_ok, image(R.id.fingerprint));
        assertFalse(prefs.getBoolean("isLockOn", true));
        // The result shows at once, but the lock is only taken down after the 1500 ms wait below.
        assertFalse(activity.isFinishing());

        idleFor(1500);
        assertLockDismissed(activity);
    }

    @Test
    public void refusedHoldsWaitThenThirdDismissesWithInterstitial() {
        MainActivity activity = launch();

        // 3400 ms is refused with the default duration, so the pad shows the denial and stops
        // listening for the next second.
        hold(3400);
        assertEquals(R.drawable.access_denied, image(R.id.lockImg));
        assertEquals(R.drawable.unlocked_denied, image(R.id.fingerprint));
        assertFalse(padListening());

        idleFor(1000);
        assertTrue(padListening());
        assertEquals(R.drawable.press_to_unlock, image(R.id.lockImg));
        assertEquals(R.drawable.unlocking_1, image(R.id.fingerprint));

        // 4600 ms is refused too, which makes this the second miss; the 100 ms hold below is the
        // third and closes the lock.
        hold(4600);
        idleFor(1000);
        assertFalse(activity.isFinishing());

        hold(100);
        assertLockDismissed(activity);
        // The MobileCore stub is ready after init and reports its ad closed at once, so the
        // dismissal follows directly; showStartApp is then set for the next round.
        assertTrue(ShadowLog.getLogsForTag("MobileCore").stream().anyMatch(l -> l.msg.startsWith("showInterstitial")));
        assertTrue(prefs.getBoolean("showStartApp", false));
    }

    @Test
    public void nextAdStepIsStartAppAfterInterstitial() {
        prefs.edit().putBoolean("showStartApp", true).commit();
        MainActivity activity = launch();

        missThreeTimes();

        assertLockDismissed(activity);
        // With showStartApp already set, the third miss goes to StartAppAd.onBackPressed and
        // clears the flag, so the two ad paths alternate.
        assertTrue(ShadowLog.getLogsForTag("StartAppAd").stream().anyMatch(l -> l.msg.startsWith("onBackPressed")));
        assertFalse(prefs.getBoolean("showStartApp", true));
    }

    @Test
    public void unlockVibratesWhenSet() {
        prefs.edit().putBoolean(key(R.string.preferences_vibrate_key), true).commit();
        MainActivity activity = launch();

        hold(4000);
        idleFor(1500);

        // Unlocking vibrates for 50 ms when the vibrate setting is on.
        assertEquals(50, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertLockDismissed(activity);
    }

    @Test
    public void vibrateSetClosesAfterMissesWhenNoInterstitialIsReady() {
        prefs.edit().putBoolean(key(R.string.preferences_vibrate_key), true).commit();
        MainActivity activity = launch();
        // Set after launch, because the stub's init sets the flag back to true.
        MobileCore.setInterstitialReady(false);

        missThreeTimes();

        assertLockDismissed(activity);
    }

    @Test
    public void missedHoldsDoNotSkipASetPin() {
        // The PIN is enabled but no PIN value is stored; three misses must still leave the lock up
        // and listening instead of dismissing it.
        prefs.edit().putBoolean(key(R.string.preferences_lock_pin_enabled_key), true).commit();
        MainActivity activity = launch();

        missThreeTimes();

        assertNull(sent("com.scanner.lockscreen.IS_OFF"));
        assertNotNull(MainActivity.lockView.getWindowToken());
        assertFalse(activity.isFinishing());
        assertTrue(padListening());
    }

    @Test
    public void rightPinUnlocks() {
        MainActivity activity = enterPinMode("7390");

        assertEquals(View.VISIBLE, view(R.id.pin_container).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.cancel_btn).getVisibility());
        assertEquals(View.GONE, view(R.id.clock_container).getVisibility());
        assertEquals(View.GONE, view(R.id.textWrapper).getVisibility());
        assertEquals(View.GONE, view(R.id.fingeprintContainer).getVisibility());

        pressDigits("73");
        // After two digits the second step indicator is on and the third is still off.
        assertEquals(R.drawable.pin_step_on, image(R.id.pin_step_2));
        assertEquals(R.drawable.pin_step_off, image(R.id.pin_step_3));

        pressDigits("90");
        assertFalse(activity.isFinishing());
        // The right fourth digit does not dismiss at once; the 500 ms wait lets the posted
        // dismissal run.
        idleFor(500);
        assertLockDismissed(activity);
    }

    @Test
    public void wrongPinShakesAndClears() {
        MainActivity activity = enterPinMode("0000");

        pressDigits("1234");
        // A wrong PIN starts an animation on the step row; after 2000 ms the steps are cleared and
        // the button shows its cancel icon again, with the lock still up.
        assertNotNull(view(R.id.pin_step_container).getAnimation());
        idleFor(2000);

        assertEquals(R.drawable.pin_step_off, image(R.id.pin_step_1));
        assertEquals(R.drawable.cancel, image(R.id.cancel_btn));
        assertFalse(activity.isFinishing());
        assertNotNull(MainActivity.lockView.getWindowToken());
    }

    @Test
    public void cancelDeletesDigitsThenLeavesPinMode() {
        enterPinMode("0000");

        pressDigits("5");
        // While digits are entered the button shows the delete icon and removes one digit per
        // click; with none left it leaves PIN mode and restores the clock, text and fingerprint
        // views.
        assertEquals(R.drawable.delete, image(R.id.cancel_btn));
        view(R.id.cancel_btn).performClick();
        assertEquals(R.drawable.pin_step_off, image(R.id.pin_step_1));
        assertEquals(R.drawable.cancel, image(R.id.cancel_btn));
        assertEquals(View.VISIBLE, view(R.id.pin_container).getVisibility());

        view(R.id.cancel_btn).performClick();
        assertEquals(View.GONE, view(R.id.pin_container).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.fingeprintContainer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.clock_container).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.textWrapper).getVisibility());
        assertTrue(padListening());
    }

    @Test
    public void backKeyLeavesPinModeAndMenuKeyIsSwallowed() {
        MainActivity activity = enterPinMode("0000");

        // onKeyDown returns true for MENU, meaning the activity consumes the key.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        // Back is sent as a down and an up event; together they leave PIN mode without finishing
        // the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals(View.GONE, view(R.id.pin_container).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.fingeprintContainer).getVisibility());
        assertTrue(padListening());
        assertFalse(activity.isFinishing());
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
        // The receiver runs on the main looper, so the looper must idle before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringingClosesLockButIdleDoesNot() {
        MainActivity activity = launch();

        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(activity.isFinishing());

        // Unlike the idle state, ringing takes the lock down, but it stores isLockOn as true and
        // broadcasts IS_ON with the extra YES.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(prefs.getBoolean("isLockOn", false));
        assertEquals("YES", sent("com.scanner.lock.galbera.fingerprint.IS_ON").getStringExtra("extra"));
        assertNull(MainActivity.lockView.getWindowToken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenOnDuringCallClosesLock() {
        MainActivity activity = launch();
        // With a call off the hook, a screen-on broadcast closes the lock the same way ringing
        // does.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(sent("com.scanner.lock.galbera.fingerprint.IS_ON"));
        assertNull(MainActivity.lockView.getWindowToken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twelveHourClockAtNoonReadsTwelvePm() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // sinceMidnight is milliseconds past UTC midnight, so an offset of 12:30 minus that value
        // makes local time 12:30 now. At 08:00 UTC, 45,000,000 − 28,800,000 gives 16,200,000 ms,
        // or +4:30. The offset always falls between −11.5 and +12.5 hours.
        long sinceMidnight = System.currentTimeMillis() % 86400000L;
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L + 30 * 60000L - sinceMidnight), "noon"));
        try {
            prefs.edit().putString(key(R.string.preferences_time_format_key), "12").commit();
            launch();
            waitForClock();

            // The prefix 12:3 allows for the minutes that may pass before the clock is drawn.
            assertTrue(text(R.id.clock_big).getText().toString().startsWith("12:3"));
            assertEquals("PM", text(R.id.period).getText().toString());
            assertEquals(View.VISIBLE, view(R.id.period).getVisibility());
        } finally {
            // Restoring the default zone keeps the shifted zone from leaking into later tests.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void disabledStatusBarPutsOverlayUpUntilDestroy() {
        prefs.edit().putBoolean(key(R.string.preferences_lock_status_bar_disabled_key), true).commit();
        MainActivity activity = launch();
        // MainActivity.windowManager is a static field, and its shadow lists every view added,
        // including the activity's own decor view.
        ShadowWindowManagerImpl windowManager = Shadow.extract(MainActivity.windowManager);

        assertEquals(View.VISIBLE, view(R.id.status_bar_ct).getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        View overlay = windowManager.getViews().stream()
                .filter(v -> v != MainActivity.lockView && v != activity.getWindow().getDecorView()).findFirst().get();
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        // Destroying the activity removes the overlay and unregisters every receiver, while the
        // lock view stays attached.
        controller.pause().stop().destroy();
        assertFalse(windowManager.getViews().contains(overlay));
        assertTrue(windowManager.getViews().contains(MainActivity.lockView));
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
