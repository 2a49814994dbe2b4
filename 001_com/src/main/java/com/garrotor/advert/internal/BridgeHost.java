/*
 * Wraps another MraidJsBridge and exposes it to WebView JavaScript, forwarding each call to the
 * delegate. Getters and the two event-listener hooks only record that the bridge was used.
 * State-changing calls such as useCustomClose, expand, resize, open, storePicture and playVideo
 * must first pass one shared per-second rate limiter, and are dropped silently once it trips. The
 * first counted call posts a single notification to the FirstCallListener on the main thread.
 * close skips both the limiter and that notification.
 */
package com.garrotor.advert.internal;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.MraidJsBridge;

class BridgeHost implements MraidJsBridge {
    private final MraidJsBridge delegate;

    /**
     * callCount and windowStart form one fixed one-second window shared by every rate-limited
     * method. Because windowStart starts at 0, the very first limited call always opens a fresh
     * window.
     */
    private int callCount = 0;
    private long windowStart = 0;
    private FirstCallListener listener;
    /**
     * Flips to false on the first counted call and never resets, so the listener fires at most
     * once per instance.
     */
    private boolean firstCall = true;

    /** Limits rate-limited bridge calls to fewer than this many per second */
    private static final int MAX_CALLS_PER_SECOND = 25;

    BridgeHost(MraidJsBridge delegate) {
        this.delegate = delegate;
    }

    /**
     * Set a listener to be notified when the bridge gets called for the first time
     */
    void setListener(FirstCallListener listener) {
        // Only the listener stored when the first counted call arrives is used. A listener set
        // after that call is never notified, because firstCall is already false.
        this.listener = listener;
    }

    void setFirstCallListener(FirstCallListener listener) {
        setListener(listener);
    }

    /**
     * Every call increments the count, including refused ones. For example, calls 1 to 24 inside a
     * window return true. Call 25 makes callCount 25, which is at least 25, so it is refused, as
     * is every later call until 1000 ms have passed since windowStart.
     */
    private boolean isWithinRateLimit() {
        boolean result = true;

        long currentTime = System.currentTimeMillis();

        // Once a full second has passed since the window opened, the window moves to now and
        // counting restarts from zero.
        if (currentTime - windowStart >= 1000) {
            windowStart = currentTime;
            callCount = 0;
        }

        callCount++;
        if (callCount >= MAX_CALLS_PER_SECOND) {
            result = false;
        }

        return result;
    }

    private void notifyFirstCall() {
        if (!firstCall) return; // Already notified
        firstCall = false;

        if (listener != null) {
            // If we have a listener call it on the UI Thread
            final FirstCallListener callback = listener;
            // WebView invokes @JavascriptInterface methods on a background thread, so the callback
            // is posted to the main looper to run on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFirstCall();
                }
            });
        }
    }

    @Override
    @JavascriptInterface
    public String getState() {
        notifyFirstCall();
        return delegate.getState();
    }

    @Override
    @JavascriptInterface
    public String getVersion() {
        notifyFirstCall();
        return delegate.getVersion();
    }

    @Override
    @JavascriptInterface
    public String getPlacementType() {
        notifyFirstCall();
        return delegate.getPlacementType();
    }

    @Override
    @JavascriptInterface
    public void useCustomClose(boolean useCustomClose) {
        // A refused call returns before reaching the delegate and does not count as the first
        // call. Every other rate-limited method follows the same pattern.
        if (!isWithinRateLimit()) return;

        notifyFirstCall();
        delegate.useCustomClose(useCustomClose);
    }

    @Override
    @JavascriptInterface
    public void expand() {
        if (!isWithinRateLimit()) return;

        notifyFirstCall();
        delegate.expand();
    }

    @Override
    @JavascriptInterface
    public void expand(String url) {
        if (!isWithinRateLimit()) return;

        notifyFirstCall();
        delegate.expand(url);
    }

    @Override
    @JavascriptInterface
    public void resize() {
        if (!isWithinRateLimit()) return;

        notifyFirstCall();
        delegate.resize();
    }

    @Override
    @JavascriptInterface
    public void setResizeProperties(String json) {
        if (!isWithinRateLimit()) return;

        notifyFirstCall();
        delegate.setResizeProperties(json);
    }

    @Override
    @JavascriptInterface
    public String getResizeProperties() {
        notifyFirstCall();
        return delegate.getResizeProperties();
    }

    @Override
    @JavascriptInterface
    public void close() {
        // Neither rate-limited nor counted as a first call, so close always reaches the delegate.
        delegate.close();
    }

    @Override
    @JavascriptInterface
    public boolean isViewable() {
        notifyFirstCall();
        return delegate.isViewable();
    }

    @Override
    @JavascriptInterface
    public void open(String url) {
        if (!isWithinRateLimit()) return;

        notifyFirstCall();
        delegate.open(url);
    }

    @Override
    @JavascriptInterface
    public void setExpandProperties(String jsonObject) {
        if (!isWithinRateLimit()) return;

        notifyFirstCall();
        delegate.setExpandProperties(jsonObject);
    }

    @Override
    @JavascriptInterface
    public String getExpandProperties() {
        notifyFirstCall();
        return delegate.getExpandProperties();
    }

    @Override
    @JavascriptInterface
    public void setOrientationProperties(String jsonObject) {
        if (!isWithinRateLimit()) return;

        notifyFirstCall();
        delegate.setOrientationProperties(jsonObject);
    }

    @Override
    @JavascriptInterface
    public String getOrientationProperties() {
        notifyFirstCall();
        return delegate.getOrientationProperties();
    }

    @Override
    @JavascriptInterface
    public String getMaxSize() {
        notifyFirstCall();
        return delegate.getMaxSize();
    }

    @Override
    @JavascriptInterface
    public String getScreenSize() {
        notifyFirstCall();
        return delegate.getScreenSize();
    }

    @Override
    @JavascriptInterface
    public String getCurrentPosition() {
        notifyFirstCall();
        return delegate.getCurrentPosition();
    }

    @Override
    @JavascriptInterface
    public String getDefaultPosition() {
        notifyFirstCall();
        return delegate.getDefaultPosition();
    }

    @Override
    @JavascriptInterface
    public boolean supports(String feature) {
        notifyFirstCall();
        return delegate.supports(feature);
    }

    @Override
    @JavascriptInterface
    public void storePicture(String url) {
        if (!isWithinRateLimit()) return;

        notifyFirstCall();
        delegate.storePicture(url);
    }

    @Override
    @JavascriptInterface
    public void createCalendarEvent(String jsonProperties) {
        if (!isWithinRateLimit()) return;

        notifyFirstCall();
        delegate.createCalendarEvent(jsonProperties);
    }

    @Override
    @JavascriptInterface
    public void playVideo(String url) {
        if (!isWithinRateLimit()) return;

        notifyFirstCall();
        delegate.playVideo(url);
    }

    @Override
    @JavascriptInterface
    public void onAddEventListener() {
        // Has no delegate counterpart; its only effect is marking the first call.
        notifyFirstCall();
    }

    @Override
    @JavascriptInterface
    public void onRemoveEventListener() {
        notifyFirstCall();
    }

    interface FirstCallListener {
        void onFirstCall();
    }
}
