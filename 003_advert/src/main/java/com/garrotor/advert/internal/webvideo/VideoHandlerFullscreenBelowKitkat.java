package com.garrotor.advert.internal.webvideo;

import android.content.Context;

/**
 * Fullscreen handler below API 19: as the newer one, and on destroy the old WebKit player's timer
 * is cancelled and its audio focus listeners are removed.
 */
public class VideoHandlerFullscreenBelowKitkat extends VideoHandlerFullscreen {
    private final Context context;

    public VideoHandlerFullscreenBelowKitkat(Context context, VideoWebChromeClient client) {
        super(client);
        this.context = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TimerFix.getInstance().cancelTimer();
        Reflection.clearAudioManagerFullscreenVideos(context);
    }
}
