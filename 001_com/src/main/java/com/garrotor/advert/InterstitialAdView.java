package com.garrotor.advert;

import android.content.Context;

import com.garrotor.advert.internal.MraidController;

class InterstitialAdView extends AdView {
    // Flag to determine if the ad page has finished loading
    private boolean ready = false;

    private CloseListener closeListener;

    public InterstitialAdView(Context context) {
        super(context);
        // Interstitials start expanded and do not open extra windows.
        expanded = true;
        supportMultipleWindows = false;
    }

    public InterstitialAdView(Context context, VerveAdApi api) {
        super(context, api);
        expanded = true;
        supportMultipleWindows = false;
    }

    @Override
    boolean getDefaultVisibility() {
        return false;
    }

    @Override
    protected boolean checkHardwareAcceleration(Context context) {
        // Returns true without checking the context.
        return true;
    }

    /**
     * @return whether the ad page has finished loading
     */
    public boolean isPageFinished() {
        // Returns the page-loaded flag. notifyPageFinished sets it, and nothing in this class
        // clears it.
        return ready;
    }

    public void setFullscreenAdSize(FullscreenAdSize adSize) {
        this.fullscreenSize = adSize;
    }

    @Override
    protected void notifyPageFinished() {
        // The flag is set before the super call, so anything notified from there already sees the
        // page as ready.
        ready = true;
        super.notifyPageFinished();
    }

    @Override
    protected void renderAd(Ad ad) {
        // preserve current view callbacks
        MraidController.ViewCallbacks callbacks = null;
        if (mraidBridge != null) {
            callbacks = mraidBridge.getViewCallbacks();
        }

        super.renderAd(ad);

        // and restore them after rendering
        if (mraidBridge != null && callbacks != null) {
            mraidBridge.setViewCallbacks(callbacks);
        }
    }

    /**
     * Sets the listener that will be called when ad has to be dismissed
     * @param closeListener interface implementation
     */
    void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    CloseListener setupLayoutListener() {
        // This only returns the stored listener and changes nothing.
        return closeListener;
    }
}
