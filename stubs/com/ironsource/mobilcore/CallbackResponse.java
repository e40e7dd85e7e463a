/*
 * Stand-in for the ironSource mobileCore ad SDK, which no registry serves: the callback of an ad.
 */
package com.ironsource.mobilcore;

public interface CallbackResponse {

    enum TYPE { AD_CLOSED }

    void onConfirmation(TYPE type);
}
