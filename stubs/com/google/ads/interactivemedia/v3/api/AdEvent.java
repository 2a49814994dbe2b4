/*
 * Stand-in for the Google Interactive Media Ads SDK v3 (com.google.ads.interactivemedia.v3): that
 * SDK is not served by Maven Central, so this holds only what the SDK calls. It plays one linear
 * pre-roll: it loads the ad tag (VAST) from its URL, then drives the app's VideoAdPlayer and
 * reports the ad's progress as ad events.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    public enum AdEventType {
        LOADED,
        CONTENT_PAUSE_REQUESTED,
        CONTENT_RESUME_REQUESTED,
        PAUSED,
        RESUMED,
        SKIPPED,
        ALL_ADS_COMPLETED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    private final AdEventType type;

    AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "AdEvent " + type;
    }
}
