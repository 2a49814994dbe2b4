package com.garrotor.advert.internal.webvideo;

/**
 * Inline video handler below API 11: after the web view is destroyed, the static callback that
 * would keep it alive is cleared.
 */
public class VideoHandlerOldAndroids extends VideoHandlerInlineVideos {

    public VideoHandlerOldAndroids(VideoWebView webView) {
        super(webView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        new VideoWebViewCleanMemoryAPI8().process(webView);
    }
}
