/*
 * Stand-in for the ironSource mobileCore ad SDK, which no registry serves: no network and no ad.
 * The interstitial counts as ready once init has run, until a test says none is; showing it logs
 * and answers the callback at once, as a user closing the ad would.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.util.Log;

public class MobileCore {

    public enum LOG_TYPE { DEBUG, PRODUCTION }

    public enum AD_UNITS { INTERSTITIAL }

    private static boolean interstitialReady;

    /**
     * devHash is only logged and the other arguments are ignored, whereas the real SDK starts
     * loading ads here.
     */
    public static void init(Activity activity, String devHash, LOG_TYPE logType, AD_UNITS... adUnits) {
        Log.d("MobileCore", "init " + devHash + " (stand-in: no ads)");
        interstitialReady = true;
    }

    /** For tests: whether an interstitial has loaded. */
    public static void setInterstitialReady(boolean ready) {
        interstitialReady = ready;
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial(Activity activity, CallbackResponse callback) {
        Log.d("MobileCore", "showInterstitial: an interstitial would show here");
        callback.onConfirmation(CallbackResponse.TYPE.AD_CLOSED);
    }
}
