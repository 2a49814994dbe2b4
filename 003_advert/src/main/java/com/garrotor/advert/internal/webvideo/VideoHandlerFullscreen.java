/*
 * Forwards a fullscreen screen's lifecycle to a VideoWebChromeClient. Resume runs a
 * VideoWebViewResumeTask on its web view, pause pauses the fullscreen video, and destroy removes
 * the video and clears the completion listener.
 */
package com.garrotor.advert.internal.webvideo;

public class VideoHandlerFullscreen implements VideoHandler {
    private VideoWebChromeClient webChromeClient;

    public VideoHandlerFullscreen(VideoWebChromeClient client) {
        this.webChromeClient = client;
    }

    @Override
    public void onResume() {
        final VideoWebView webView = webChromeClient.getWebView();

        // The client drops its web view in destroy, so resume does nothing after that.
        if(webView == null) {
            return;
        }

        new VideoWebViewResumeTask().process(webView);
    }

    @Override
    public void onPause(boolean isRetaining, boolean isFinishing, int changingConfigurations) {
        webChromeClient.pauseFullscreenVideo();
    }

    @Override
    public void onDestroy() {
        webChromeClient.removeFullscreenVideo();
        webChromeClient.setOnCompletionListener(null);
    }
}
