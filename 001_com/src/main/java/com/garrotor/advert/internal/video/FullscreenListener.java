package com.garrotor.advert.internal.video;

/**
 * Told by a {@link VideoChromeClient} each time its video enters or leaves fullscreen.
 */
public interface FullscreenListener {

    void onFullscreen();

    void onInline();
}
