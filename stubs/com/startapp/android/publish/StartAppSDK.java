/*
 * Stand-in for the StartApp ad SDK, which no registry serves: no network and no ad.
 * It only logs what the SDK would do.
 */
package com.startapp.android.publish;

import android.app.Activity;
import android.util.Log;

public class StartAppSDK {

    /**
     * Only logs; the real SDK registers appId.
     */
    public static void init(Activity activity, String appId, boolean returnAds) {
        Log.d("StartAppSDK", "init " + appId + " (stand-in: no ads)");
    }
}
