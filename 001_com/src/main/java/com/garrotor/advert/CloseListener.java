package com.garrotor.advert;

/**
 * A simple listener to be called when ad has been dismissed
 */
interface CloseListener {

    /**
     * InterstitialActivity clears the listener after calling this, so it fires once per listener.
     */
    void onDismiss();
}
