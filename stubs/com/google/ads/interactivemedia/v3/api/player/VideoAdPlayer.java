/*
 * Stand-in for the Google Interactive Media Ads SDK v3 (com.google.ads.interactivemedia.v3): that
 * SDK is not served by Maven Central, so this holds only what the SDK calls. It plays one linear
 * pre-roll: it loads the ad tag (VAST) from its URL, then drives the app's VideoAdPlayer and
 * reports the ad's progress as ad events.
 */
package com.google.ads.interactivemedia.v3.api.player;

/**
 * The app's player the SDK plays ads on; the app reports the player's events back through the
 * callbacks the SDK adds.
 */
public interface VideoAdPlayer {
    /**
     * Player events while an ad plays.
     */
    interface VideoAdPlayerCallback {
        void onPlay();

        void onPause();

        void onResume();

        void onError();

        void onEnded();
    }

    void loadAd(String url);

    void playAd();

    void pauseAd();

    void resumeAd();

    void stopAd();

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    VideoProgressUpdate getAdProgress();
}
