/*
 * Ad view for splash use that starts hidden and turns the base class's error, no-ad and
 * page-finished hooks into a ready flag plus SplashAdListener callbacks. SplashAdActivity uses
 * these callbacks to decide whether to show the ad or dismiss the splash.
 */
package com.garrotor.advert;

import android.content.Context;
import android.util.AttributeSet;

public class SplashAdView extends AdView {

    /** Listener to be called upon various ad-related events. */
    private SplashAdListener splashListener;

    private boolean adReady = false;

    public SplashAdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Every constructor sets the inherited resized flag to true.
        resized = true;
    }

    public SplashAdView(Context context) {
        super(context);

        resized = true;
    }

    public SplashAdView(Context context, VerveAdApi builtAdApi) {
        super(context, builtAdApi);

        resized = true;
    }

    @Override
    boolean getDefaultVisibility() {
        return false;
    }

    public boolean isAdReady() {
        return adReady;
    }

    public void setSplashAdListener(SplashAdListener splashAdListener) {
        splashListener = splashAdListener;
    }

    public FullscreenAdSize getSplashAdSize() {
        return fullscreenSize;
    }

    public void setSplashAdSize(FullscreenAdSize splashAdSize) {
        this.fullscreenSize = splashAdSize;
    }

    @Override
    protected void deliverAdError(AdError error) {
        // Readiness is cleared before base delivery, so isAdReady is already false when onAdFailed
        // reaches the listener.
        adReady = false;
        super.deliverAdError(error);
        if  (splashListener != null) {
            splashListener.onAdFailed();
        }
    }

    @Override
    protected void deliverNoAd(AdResponse response) {
        adReady = false;
        super.deliverNoAd(response);
        if (splashListener != null) {
            splashListener.onAdFailed();
        }
    }

    @Override
    protected void notifyPageFinished() {
        // Marked ready before the listener is notified, because SplashAdActivity.showAd checks
        // isAdReady from inside onAdReady and would otherwise dismiss the splash.
        adReady = true;
        super.notifyPageFinished();
        if (splashListener != null) {
            splashListener.onAdReady();
        }
    }
}
