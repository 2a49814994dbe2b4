/*
 * Stand-in for the AppNexus mobile SDK (com.appnexus.opensdk, mediation part): that SDK is not
 * served by Maven Central, so this holds only what the SDK calls. A mediated ad reports to its
 * controller, and the controller to the AppNexus ad view listener, as the AppNexus SDK does.
 */
package com.appnexus.opensdk;

import android.app.Activity;

/**
 * A mediated interstitial: loads on requestAd, reports to the controller, shows on show().
 */
public interface MediatedInterstitialAdView extends MediatedAdView {
    void requestAd(MediatedInterstitialAdViewController controller, Activity activity, String parameter, String uid,
                   TargetingParameters targetingParameters);

    void show();

    boolean isReady();
}
