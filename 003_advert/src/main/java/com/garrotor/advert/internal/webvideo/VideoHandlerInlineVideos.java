package com.garrotor.advert.internal.webvideo;

/**
 * Inline video handler for API 19 and up: the web view pauses and resumes with its activity and is
 * destroyed with it.
 */
public class VideoHandlerInlineVideos implements VideoHandler {
    protected final VideoWebView webView;

    public VideoHandlerInlineVideos(VideoWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onResume() {
        new VideoWebViewResumeTask().process(webView);
    }

    @Override
    public void onPause(boolean isRetaining, boolean isFinishing, int changingConfigurations) {
        // A finishing activity pauses even a fullscreen video; otherwise fullscreen keeps playing.
        if (isFinishing) {
            new VideoWebViewPauseNowTask().process(webView);
        } else {
            new VideoWebViewPauseTask().process(webView);
        }
    }

    @Override
    public void onDestroy() {
        new VideoWebViewDestroyTask().process(webView);
    }
}
