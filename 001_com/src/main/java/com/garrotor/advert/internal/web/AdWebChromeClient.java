package com.garrotor.advert.internal.web;

import com.garrotor.advert.internal.video.ActivityHost;
import com.garrotor.advert.internal.video.VideoChromeClient;

/**
 * The chrome client of the ad web views: HTML5 video fullscreen, popups and JavaScript error
 * reports, as {@link VideoChromeClient} handles them for the web view it is made for.
 */
public class AdWebChromeClient extends VideoChromeClient {

    public AdWebChromeClient(ActivityHost webView) {
        super(webView);
    }
}
