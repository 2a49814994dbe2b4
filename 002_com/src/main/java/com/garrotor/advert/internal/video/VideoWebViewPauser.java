package com.garrotor.advert.internal.video;

import com.garrotor.advert.internal.AdLog;

/** Pauses the video web view without guarding a fullscreen video from pausing */
public class VideoWebViewPauser implements VideoResumeListener {
    @Override
    public void execute(VideoWebView host) {
        AdLog.debug("Pausing video web view " + host.hashCode());
        try {
            // Pauses even while a fullscreen video is showing. Any exception is swallowed.
            host.pauseWebView();
        }
        catch (Exception ex) {
            // igore this exception
        }
    }
}
