package com.galbera.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private View view(int id) {
        return MainActivity.lockView.findViewById(id);
    }

    private TextView text(int id) {
        return (TextView) view(id);
    }

    /** The clock thread posts its first update: idle the main looper until it is there. */
    private void waitForClock() throws InterruptedException {
        for (int i = 0; i < 100 && text(R.id.clock_big).getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void stopThreads() {
        controller.get().finish();
    }

    @Test
    public void launchPutsLockViewWithClockAndDate() throws Exception {
        launch();
        waitForClock();

        assertNotNull(MainActivity.lockView.getWindowToken());
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(R.id.clock_big).getText().toString());
        assertEquals(View.GONE, text(R.id.period).getVisibility());
        assertEquals(new SimpleDateFormat("EEEE, MMMM d").format(new Date()), text(R.id.date).getText().toString());
        assertNotNull(shadowOf(view(R.id.button)).getOnTouchListener());
    }
}
