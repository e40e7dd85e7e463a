/*
 * Stand-in for the StartApp ad SDK, which no registry serves: no network and no ad.
 * It only logs what an ad would do.
 */
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppAd {

    /**
     * Ignores context; the real ad uses it to load ads.
     */
    public StartAppAd(Context context) {
    }

    public void onResume() {
        Log.d("StartAppAd", "onResume");
    }

    public void onPause() {
        Log.d("StartAppAd", "onPause");
    }

    public void onBackPressed() {
        Log.d("StartAppAd", "onBackPressed: an exit ad would show here");
    }
}
