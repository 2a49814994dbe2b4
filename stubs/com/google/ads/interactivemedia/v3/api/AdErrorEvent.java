/*
 * Stand-in for the Google Interactive Media Ads SDK v3 (com.google.ads.interactivemedia.v3): that
 * SDK is not served by Maven Central, so this holds only what the SDK calls. It plays one linear
 * pre-roll: it loads the ad tag (VAST) from its URL, then drives the app's VideoAdPlayer and
 * reports the ad's progress as ad events.
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * A failure to load or play ads.
 */
public class AdErrorEvent {
    public interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }

    private final String message;

    AdErrorEvent(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdErrorEvent " + message;
    }
}
