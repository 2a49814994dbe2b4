/*
 * Stand-in for the Google Interactive Media Ads SDK v3 (com.google.ads.interactivemedia.v3): that
 * SDK is not served by Maven Central, so this holds only what the SDK calls. It plays one linear
 * pre-roll: it loads the ad tag (VAST) from its URL, then drives the app's VideoAdPlayer and
 * reports the ad's progress as ad events.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

/**
 * Where ads play: the app's player, and the view the SDK may put ad controls in.
 */
public class AdDisplayContainer {
    private VideoAdPlayer player;
    private ViewGroup adContainer;

    AdDisplayContainer() {
    }

    public void setPlayer(VideoAdPlayer player) {
        this.player = player;
    }

    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }

    VideoAdPlayer getPlayer() {
        return player;
    }
}
