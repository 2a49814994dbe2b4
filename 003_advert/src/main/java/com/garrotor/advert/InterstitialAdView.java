/*
 * Specializes AdView for interstitial ads. Every constructor marks the view as interstitial and
 * turns off URL-loading override. A flag records when the ad page has finished loading. showAd
 * carries the MRAID handler across the superclass call so that the bridge present afterward keeps
 * it.
 */
package com.garrotor.advert;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.garrotor.advert.internal.MRAIDBridge;

class InterstitialAdView extends AdView {

    private boolean pageFinished2 = false;

    public InterstitialAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isInterstitialAdView = true;
        overrideUrlLoading = false;
    }

    public InterstitialAdView(Context context) {
        super(context);
        isInterstitialAdView = true;
        overrideUrlLoading = false;
    }

    public InterstitialAdView(Context context, VerveAdApi verveAdApi) {
        super(context, verveAdApi);
        isInterstitialAdView = true;
        overrideUrlLoading = false;
    }

    @Override
    protected boolean detectHardwareAcceleration(Context context) {
        // Decides from the platform version alone, without asking the superclass: true on
        // Honeycomb (API 11) and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public boolean registerLayoutListener() {
        // Returns the flag set in adPageFinished, which stays false until the first page finishes.
        return pageFinished2;
    }

    public FullscreenAdSize closeIfHidden() {
        return super.fullscreenAdSize;
    }

    public void setFullscreenAdSize(FullscreenAdSize fullscreenAdSize) {
        super.fullscreenAdSize = fullscreenAdSize;
    }

    @Override
    protected void adPageFinished() {
        pageFinished2 = true;
        super.adPageFinished();
    }

    @Override
    protected void showAd(Ad ad) {
        // Captures the current handler before super.showAd, then attaches it to the bridge present
        // afterward. The handler is not attached when either the bridge or the handler is null.
        MRAIDBridge.MraidHandler mraidHandler = null;
        if (super.mraidBridge != null) {
            mraidHandler = super.mraidBridge.getMraidHandler();
        }
        super.showAd(ad);
        if (super.mraidBridge != null && mraidHandler != null) {
            super.mraidBridge.setMraidHandler(mraidHandler);
        }
    }
}
