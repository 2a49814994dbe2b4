/*
 * Wraps another VerveJsBridge and forwards calls to it only while a per-second call budget lasts.
 * Most methods share one counter through allowCall(). A call over budget is dropped before it
 * reaches the delegate, so nothing here answers its cb. sendScrollDataEvent, onScrollDataEvent,
 * isVisible and getDefaultVisibility skip the budget: they always forward and never add to the
 * count.
 */
package com.garrotor.advert.internal;

import android.webkit.JavascriptInterface;

import com.garrotor.advert.VerveJsBridge;

/** A throttled wrapper around the VerveJsBridge.
 *
 * This limits the number of calls to the bridge in a fixed time window (currently 1 second)
 *
 */
class ThrottledBridge implements VerveJsBridge {
    /* Calls within one window are allowed while the count stays below this limit */
    private final static int LIMIT = 25;
    private final static int WINDOW_MS = 1000;

    /**
     * Counts calls in the current window, rejected ones included; it resets to zero when a new
     * window opens.
     */
    private int callCount = 0;
    /**
     * Start of the current window in epoch milliseconds; starting at zero means the first call
     * always opens a new window.
     */
    private long windowStartMillis = 0;
    private final VerveJsBridge delegate;

    ThrottledBridge(VerveJsBridge delegate) {
        this.delegate = delegate;
    }

    @JavascriptInterface
    @Override
    public void canOpen(String scheme, String cb){
        // Each throttled method follows this pattern: it asks allowCall() first and forwards only
        // on true.
        if(allowCall()){
            delegate.canOpen(scheme, cb);
        }

    }

    @JavascriptInterface
    @Override
    public void share(String service, String title, String message, String image, String cb) {

        if (allowCall()) {
            delegate.share(service, title, message, image, cb);
        }

    }

    @JavascriptInterface
    @Override
    public void scheduleLocalNotification( String msg, String when, String references) {

        if (allowCall()) {
            delegate.scheduleLocalNotification(msg, when, references);
        }

    }

    @JavascriptInterface
    @Override
    public void setWindowTransparent( String cb) {

        if (allowCall()) {
            delegate.setWindowTransparent(cb);
        }

    }

    @JavascriptInterface
    @Override
    public void subscribeScrollDataListener(String cb) {

        if (allowCall()) {
            delegate.subscribeScrollDataListener(cb);
        }

    }

    @JavascriptInterface
    @Override
    public void unsubscribeScrollDataListener(String cb) {

        if (allowCall()) {
            delegate.unsubscribeScrollDataListener(cb);
        }

    }

    @JavascriptInterface
    @Override
    public void sendScrollDataEvent(String obj) {

        // Not throttled, so bursts of scroll data are never dropped and do not use up the budget
        // of other calls.
        delegate.sendScrollDataEvent(obj);
    }

    @JavascriptInterface
    @Override
    public void subscribeVisibilityChangeListener(String cb) {

        if (allowCall()) {
            delegate.subscribeVisibilityChangeListener(cb);
        }

    }

    @JavascriptInterface
    @Override
    public void unsubscribeVisibilityChangeListener(String cb) {

        if (allowCall()) {
            delegate.unsubscribeVisibilityChangeListener(cb);
        }

    }

    @JavascriptInterface
    @Override
    public void getStyling(String cb) {

        if (allowCall()) {
            delegate.getStyling(cb);
        }

    }

    @JavascriptInterface
    @Override
    public void registerCreative(String configJsonStr,String cb){

        if(allowCall()){
            delegate.registerCreative(configJsonStr, cb);
        }
    }

    @JavascriptInterface
    @Override
    public void requestNewBounds(String obj, String options, String cb ) {

        if (allowCall()) {
            delegate.requestNewBounds(obj, options, cb);
        }

    }

    @JavascriptInterface
    @Override
    public boolean isVisible() {

        // Synchronous queries skip the budget and always return the delegate's answer.
        return delegate.isVisible();
    }

    @JavascriptInterface
    @Override
    public boolean getDefaultVisibility() {
        return delegate.getDefaultVisibility();
    }

    @JavascriptInterface
    @Override
    public void getMediaPlaybackRequiresUserAction(String cb) {

        if (allowCall()) {
            delegate.getMediaPlaybackRequiresUserAction(cb);
        }

    }

    @JavascriptInterface
    @Override
    public void setTouchIgnoreZones(String data, String cb){

        if (allowCall()) {
            delegate.setTouchIgnoreZones(data, cb);
        }

    }

    @JavascriptInterface
    @Override
    public void getDeviceAttributes(String cb) {

        if (allowCall()) {
            delegate.getDeviceAttributes(cb);
        }

    }

    @JavascriptInterface
    @Override
    public void subscribeDeviceAttributesListener(String cb) {

        if (allowCall()) {
            delegate.subscribeDeviceAttributesListener(cb);
        }

    }

    @JavascriptInterface
    @Override
    public void unsubscribeDeviceAttributesListener(String cb) {

        if (allowCall()) {
            delegate.unsubscribeDeviceAttributesListener(cb);
        }

    }

    /**
     * @param cb - The callback JavaScript method to invoke
     */
    @Override
    @JavascriptInterface
    public void userLocation(String cb)
    {
        if (allowCall()) {
            delegate.userLocation(cb);
        }

    }



    @Override
    public void handleDownload(String url, String arg, String activeState, String tapPointsObj, String js_callback)
    {
        if (allowCall()) {
            delegate.handleDownload(url, arg, activeState, tapPointsObj, js_callback);
        }

    }

    @Override
    public void runShareIntent(String activityClassName, String api, String api1, String api2, String callback){

        if (allowCall()) {
            delegate.runShareIntent(activityClassName, api, api1, api2, callback);
        }

    }

    @Override
    public void onScrollDataEvent(String data){
        // Forwarded without throttling, like sendScrollDataEvent.
        delegate.onScrollDataEvent(data);
    }

    /**
     * A fixed window, not a sliding one: once 1000 ms have passed since it opened, it restarts at
     * now with a zero count. The count goes up before the test, so with LIMIT 25, calls 1 to 24
     * pass and call 25 onward are dropped. For example, 30 calls within 200 ms forward 24 and drop
     * 6, and 24 calls at 999 ms plus 24 more at 1000 ms all pass.
     */
    private boolean allowCall() {
        long now = System.currentTimeMillis();
        if (now - windowStartMillis >= WINDOW_MS) {
            windowStartMillis = now;
            callCount = 0;
        }

        callCount++;
        return callCount < LIMIT;
    }



}
