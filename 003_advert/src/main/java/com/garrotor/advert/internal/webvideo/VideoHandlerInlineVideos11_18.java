package com.garrotor.advert.internal.webvideo;

/**
 * Inline video handler for API 11 to 18: the old WebKit player is stopped and released before the
 * web view is destroyed.
 */
public class VideoHandlerInlineVideos11_18 extends VideoHandlerInlineVideos {

    public VideoHandlerInlineVideos11_18(VideoWebView webView) {
        super(webView);
    }

    @Override
    public void onDestroy() {
        new VideoWebViewCleanMemoryAPI11_18().process(webView);
        super.onDestroy();
    }
}
