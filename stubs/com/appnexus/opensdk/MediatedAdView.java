/*
 * Stand-in for the AppNexus mobile SDK (com.appnexus.opensdk, mediation part): that SDK is not
 * served by Maven Central, so this holds only what the SDK calls. A mediated ad reports to its
 * controller, and the controller to the AppNexus ad view listener, as the AppNexus SDK does.
 */
package com.appnexus.opensdk;

/**
 * The AppNexus SDK's lifecycle calls into a mediated ad.
 */
public interface MediatedAdView {
    void destroy();

    void onPause();

    void onResume();

    void onDestroy();
}
