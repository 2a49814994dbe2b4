/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads, custom event mediation): that
 * SDK is not served by Maven Central, so this holds only what the SDK calls. The host app (or a
 * run) plays the Ads SDK: it calls the custom event and gets its callbacks through the listener.
 */
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;

/**
 * An interstitial custom event: the host asks it for one ad, then calls showInterstitial once it
 * has reported onAdLoaded.
 */
public interface CustomEventInterstitial extends CustomEvent {
    void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter,
                               MediationAdRequest mediationAdRequest, Bundle customEventExtras);

    void showInterstitial();
}
