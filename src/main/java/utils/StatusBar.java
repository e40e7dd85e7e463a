/*
 * Creates a plain coloured view that is as wide as the screen and as tall as the system status
 * bar, and pins it to the top through the WindowManager. The constructor builds the layout once
 * and can show the view straight away. show adds the view only while it has no parent, so repeated
 * calls add it once. hide just makes it invisible, and release takes it off the window manager.
 */
package utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * The app's own overlay over the system status bar, added through the WindowManager
 * like the lock view, so that the notification shade can't be pulled down over the lock screen.
 */
public class StatusBar {

    private final WindowManager windowManager;
    private final View view;
    private final WindowManager.LayoutParams layoutParams;

    public StatusBar(Context context, boolean showNow, String color) {
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        view = new View(context.getApplicationContext());
        // parseColor throws IllegalArgumentException when color is not a colour string it
        // understands, so a bad value stops construction.
        view.setBackgroundColor(Color.parseColor(color));

        // If the platform has no status_bar_height resource, the id is 0 and the overlay gets a
        // height of zero pixels.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;

        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                height,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP;

        if (showNow) {
            show();
        }
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
        if (view.getParent() == null) {
            windowManager.addView(view, layoutParams);
        }
    }

    /** Hides the bar's colour while it stays in place and keeps catching the pull-down. */
    public void hide() {
        view.setVisibility(View.INVISIBLE);
    }

    public void release() {
        if (view.getParent() != null) {
            windowManager.removeView(view);
        }
    }
}
