/*
 * Declares the calls that page JavaScript can make into the app through a WebView bridge: checking
 * a URI, scheduling a local notification, window transparency, sharing, and subscribing to or
 * sending scroll data. Every argument arrives as a string.
 */
package com.garrotor.advert;

import android.webkit.JavascriptInterface;

public interface VRVSDKJavascriptInterface {
    @JavascriptInterface
    void canOpen(String uri, String callbackJS);

    @JavascriptInterface
    void scheduleLocalNotification(String title, String titleSubText, String scheduledDateStr);

    @JavascriptInterface
    void setWindowTransparent(String transparent);

    @JavascriptInterface
    void share(String title, String text, String imgUrl, String sms, String callbackJS);

    @JavascriptInterface
    void onSubscribeScrollDataListener(String namespace);

    @JavascriptInterface
    void onUnsubscribeScrollDataListener(String namespace);

    @JavascriptInterface
    void sendScrollDataEvent(String jsonStr, String namespace);
}
