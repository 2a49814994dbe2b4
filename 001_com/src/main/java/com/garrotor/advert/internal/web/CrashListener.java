package com.garrotor.advert.internal.web;

import com.garrotor.advert.internal.webview.WebViewListener;

/**
 * The web view listener an ad view implements to drop its web view when the renderer crashed.
 */
public interface CrashListener extends WebViewListener {
}
