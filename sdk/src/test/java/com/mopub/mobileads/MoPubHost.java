package com.mopub.mobileads;

import android.content.Context;

import com.mopub.mobileads.factories.CustomEventBannerFactory;
import com.mopub.mobileads.factories.CustomEventInterstitialFactory;

import java.util.Map;

/**
 * Plays the MoPub SDK's part for a run: it makes a custom event by its class name with MoPub's own
 * factories and calls its load, show and invalidate, which MoPub reaches from this package.
 */
public final class MoPubHost {

    private MoPubHost() {
    }

    public static CustomEventBanner loadBanner(String className, Context context, CustomEventBanner.CustomEventBannerListener listener,
                                               Map<String, Object> localExtras, Map<String, String> serverExtras) throws Exception {
        CustomEventBanner banner = CustomEventBannerFactory.create(className);
        banner.loadBanner(context, listener, localExtras, serverExtras);
        return banner;
    }

    public static CustomEventInterstitial loadInterstitial(String className, Context context, CustomEventInterstitial.CustomEventInterstitialListener listener,
                                                           Map<String, Object> localExtras, Map<String, String> serverExtras) throws Exception {
        CustomEventInterstitial interstitial = CustomEventInterstitialFactory.create(className);
        interstitial.loadInterstitial(context, listener, localExtras, serverExtras);
        return interstitial;
    }

    public static void show(CustomEventInterstitial interstitial) {
        interstitial.showInterstitial();
    }

    public static void invalidate(CustomEventBanner banner) {
        banner.onInvalidate();
    }
}
