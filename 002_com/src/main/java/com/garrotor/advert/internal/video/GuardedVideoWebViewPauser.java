/*
 * Pauses a VideoWebView through pauseIfNotPlayingVideo, so a fullscreen video that is showing
 * keeps playing. Any exception the pause throws is swallowed.
 */
package com.garrotor.advert.internal.video;

import com.garrotor.advert.internal.AdLog;

public class GuardedVideoWebViewPauser implements VideoResumeListener {
    @Override
    public void execute(VideoWebView host) {
        AdLog.debug("Pausing video web view " + host.hashCode());
        try {
            host.pauseIfNotPlayingVideo();
        }
        catch (Exception ex) {
            // igore this exception
        }
    }
}
