package com.garrotor.advert.internal.webvideo;

/**
 * One step run on a {@link VideoWebView}: resuming, pausing, destroying it or cleaning up after it.
 */
public interface VideoWebViewTask {
    void process(VideoWebView webView);
}
