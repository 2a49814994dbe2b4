/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, custom event mediation): that
 * SDK is not served by Maven Central, so this holds only what the SDK calls. The host app (or a
 * run) plays the Ads SDK: it calls the custom event and gets its callbacks through the listener.
 */
package com.google.android.gms.ads.mediation.customevent;

/**
 * The host's lifecycle calls into a custom event.
 */
public interface CustomEvent {
    void onDestroy();

    void onPause();

    void onResume();
}
