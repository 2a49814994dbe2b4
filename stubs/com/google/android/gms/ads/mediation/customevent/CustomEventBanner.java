/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, custom event mediation): that
 * SDK is not served by Maven Central, so this holds only what the SDK calls. The host app (or a
 * run) plays the Ads SDK: it calls the custom event and gets its callbacks through the listener.
 */
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;

/**
 * A banner custom event: the host names it by class, builds it with its no-argument constructor
 * and asks it for one banner. serverParameter is the text set for it on the ad server; the bundle
 * holds the extras the app added for it.
 */
public interface CustomEventBanner extends CustomEvent {
    void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize size,
                         MediationAdRequest mediationAdRequest, Bundle customEventExtras);
}
