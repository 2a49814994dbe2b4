/*
 * Stand-in for the AppNexus mobile SDK (com.appnexus.opensdk, mediation part): that SDK is not
 * served by Maven Central, so this holds only what the SDK calls. A mediated ad reports to its
 * controller, and the controller to the AppNexus ad view listener, as the AppNexus SDK does.
 */
package com.appnexus.opensdk;

/**
 * The app's listener on an AppNexus ad view.
 */
public interface AdListener {
    void onAdLoaded(AdView adView);

    void onAdRequestFailed(AdView adView, ResultCode resultCode);

    void onAdCollapsed(AdView adView);
}
