/*
 * Declares the operations a web creative's script bridge offers: sharing, URL checks, downloads,
 * local notifications, window and touch settings, device attributes, visibility and scroll-data
 * subscriptions, location, styling, creative registration and bounds requests. Most methods carry
 * @JavascriptInterface; runShareIntent, handleDownload and onScrollDataEvent do not.
 */
package com.garrotor.advert;

import android.webkit.JavascriptInterface;

/**
 * JavaScript-exposed methods
 */
public interface VerveJsBridge {
    public void runShareIntent(String subject, String description, String text, String title, String chooserTitle);

    @JavascriptInterface
    public void share(String subject, String description, String text, String title, String chooserTitle);

    /**
     * Many calls take a callback string instead of returning a result; isVisible and
     * getDefaultVisibility are the only methods that return a value directly.
     */
    @JavascriptInterface
    public void canOpen(String url, String callback);

    public void handleDownload(String url, String mimeType, String contentDisposition, String cookies, String referer);

    @JavascriptInterface
    public void scheduleLocalNotification(String subject, String body, String callback);

    @JavascriptInterface
    public void setWindowTransparent(String callback);

    @JavascriptInterface
    public void getMediaPlaybackRequiresUserAction(String callback);

    @JavascriptInterface
    public void setTouchIgnoreZones(String zones, String callback);

    @JavascriptInterface
    public void getDeviceAttributes(String callback);

    @JavascriptInterface
    public boolean isVisible();

    @JavascriptInterface
    public boolean getDefaultVisibility();

    /**
     * Subscribe and unsubscribe methods come in pairs, and each takes its frequency as a string
     * rather than a number.
     */
    @JavascriptInterface
    public void subscribeDeviceAttributesListener(String frequency);

    @JavascriptInterface
    public void unsubscribeDeviceAttributesListener(String frequency);

    @JavascriptInterface
    public void subscribeVisibilityChangeListener(String frequency);

    @JavascriptInterface
    public void unsubscribeVisibilityChangeListener(String frequency);

    @JavascriptInterface
    public void subscribeScrollDataListener(String frequency);

    @JavascriptInterface
    public void unsubscribeScrollDataListener(String frequency);
    
    @JavascriptInterface
    public void userLocation(String frequency);

    public void onScrollDataEvent(String scrollData);

    @JavascriptInterface
    public void sendScrollDataEvent(String dataJsonString);

    @JavascriptInterface
    public void getStyling(String callback);

    @JavascriptInterface
    public void registerCreative(String adInfo, String callback);

    @JavascriptInterface
    public void requestNewBounds(String availableWidth, String availableHeight, String callback);
}
