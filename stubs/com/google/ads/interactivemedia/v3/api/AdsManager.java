/*
 * Stand-in for the Google Interactive Media Ads SDK v3 (com.google.ads.interactivemedia.v3): that
 * SDK is not served by Maven Central, so this holds only what the SDK calls. It plays one linear
 * pre-roll: it loads the ad tag (VAST) from its URL, then drives the app's VideoAdPlayer and
 * reports the ad's progress as ad events.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one loaded ad on the display container's player. Events go to the listeners on the main
 * thread, after the call or player event that caused them has returned: LOADED after init;
 * CONTENT_PAUSE_REQUESTED on start, before the ad is loaded into the player and played; PAUSED and
 * RESUMED; and once the player reports the end, CONTENT_RESUME_REQUESTED then ALL_ADS_COMPLETED. A
 * player error ends the ad with an AdErrorEvent. The Impression URLs are requested when the ad
 * first plays.
 */
public class AdsManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AdEvent.AdEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final AdDisplayContainer container;
    private final String mediaUrl;
    private final List<String> impressions;
    private VideoAdPlayer player;
    private boolean started;
    private boolean impressed;
    private boolean finished;

    private final VideoAdPlayer.VideoAdPlayerCallback callback = new VideoAdPlayer.VideoAdPlayerCallback() {
        @Override
        public void onPlay() {
            if (!impressed) {
                impressed = true;
                ping(impressions);
            }
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onError() {
            if (finish()) {
                post(null, "ad playback failed: " + mediaUrl);
            }
        }

        @Override
        public void onEnded() {
            if (finish()) {
                post(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED, null);
                post(AdEvent.AdEventType.ALL_ADS_COMPLETED, null);
            }
        }
    };

    AdsManager(AdDisplayContainer container, String mediaUrl, List<String> impressions) {
        this.container = container;
        this.mediaUrl = mediaUrl;
        this.impressions = impressions;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    public void removeAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.remove(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.remove(listener);
    }

    public void init() {
        post(AdEvent.AdEventType.LOADED, null);
    }

    public void start() {
        if (started || finished) {
            return;
        }
        started = true;
        player = container != null ? container.getPlayer() : null;
        if (player == null) {
            finish();
            post(null, "no player in the ad display container");
            return;
        }
        post(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED, null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!finished) {
                    player.addCallback(callback);
                    player.loadAd(mediaUrl);
                    player.playAd();
                }
            }
        });
    }

    public void pause() {
        if (player != null && !finished) {
            player.pauseAd();
            post(AdEvent.AdEventType.PAUSED, null);
        }
    }

    public void resume() {
        if (player != null && !finished) {
            player.resumeAd();
            post(AdEvent.AdEventType.RESUMED, null);
        }
    }

    /**
     * Stops an ad still playing and drops the player and the listeners.
     */
    public void destroy() {
        if (player != null) {
            player.removeCallback(callback);
            if (!finished) {
                player.stopAd();
            }
        }
        finished = true;
        eventListeners.clear();
        errorListeners.clear();
    }

    private boolean finish() {
        if (finished) {
            return false;
        }
        finished = true;
        return true;
    }

    /**
     * Posts an ad event of the type given, or else an error with the message given.
     */
    private void post(final AdEvent.AdEventType type, final String error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (type != null) {
                    AdEvent event = new AdEvent(type);
                    for (AdEvent.AdEventListener listener : eventListeners) {
                        listener.onAdEvent(event);
                    }
                } else {
                    AdErrorEvent event = new AdErrorEvent(error);
                    for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                        listener.onAdError(event);
                    }
                }
            }
        });
    }

    private static void ping(final List<String> urls) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.getResponseCode();
                        connection.disconnect();
                    } catch (IOException e) {
                        // A tracking URL that cannot be reached is skipped.
                    }
                }
            }
        }, "ima-impressions").start();
    }
}
