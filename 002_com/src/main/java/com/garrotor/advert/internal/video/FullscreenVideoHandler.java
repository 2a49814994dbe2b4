/*
 * Contract for moving a page's custom fullscreen view into a VideoActivity and back, pausing that
 * video and showing its media controls.
 */
package com.garrotor.advert.internal.video;

import android.view.View;
import android.webkit.WebChromeClient;

public interface FullscreenVideoHandler {
    void showCustomView(View view, WebChromeClient.CustomViewCallback callback);
    void hideCustomView();

    boolean addFullscreenVideoView(VideoActivity videoActivity);
    void removeFullscreenVideoView();
    void pauseFullscreenVideoView();
    void showFullscreenMediaControls();
}
