/*
 * Wraps the MRAID JavaScript bridge and forwards each call to the wrapped interface after two
 * checks. Action calls such as expand, resize, open, the property setters, storePicture,
 * createCalendarEvent, playVideo and useCustomClose go through checkRateLimit first and are
 * dropped silently when refused. Getters, isViewable, supports and the event-listener hooks are
 * never limited. Every method except close() calls fireReadyOnce on each call it accepts, so the
 * first accepted call posts the ready notification.
 */
package com.garrotor.advert.internal;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.MRAIDJavascriptInterface;

/**
 * Proxy for {@link MRAIDJavascriptInterface}. Does two things:
 *
 * Notifies the ready listener once, on the first call that reaches any method of the interface
 * other than close().
 *
 * Also, it filters calls that come more often than a certain frequency. This prevents calls that happen in an
 * infinite loop from derailing the platform.
 */
public class ThrottledMraidInterface implements MRAIDJavascriptInterface {

    /**
     * The most calls allowed in a second
     */
    private final static short maxCallsPerSecond = 25;

    /**
     * Listener notified once, on the main thread, after the first call from JavaScript.
     */
    public interface ReadyListener {
        void onReady();
    }

    /**
     * callsInWindow and windowStartMillis form a fixed one-second window; windowStartMillis starts
     * at 0, so the first checked call always opens a new window.
     */
    private int callsInWindow = 0;
    private long windowStartMillis = 0;
    private ReadyListener listener;
    /**
     * Cleared by the first call that reaches fireReadyOnce, whether or not a listener is set at
     * that moment.
     */
    private boolean readyPending = true;
    private MRAIDJavascriptInterface bridge;

    public ThrottledMraidInterface(MRAIDJavascriptInterface bridge) {
        this.bridge = bridge;
    }

    /**
     * Must be set before the first accepted JavaScript call; a listener set later is never
     * notified, because readyPending is already false.
     */
    public void setListener(ReadyListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true if the call may go through within the current one-second window.
     */
    private boolean checkRateLimit() {
        long currentTimeMillis = System.currentTimeMillis();
        // The window restarts only when a call arrives, not on a timer; for example, calls at 0 ms
        // and 999 ms share a window, and a call at 1000 ms starts a new one.
        if (currentTimeMillis - windowStartMillis >= 1000L) {
            windowStartMillis = currentTimeMillis;
            callsInWindow = 0;
        }
        // Refused calls are counted too, so a burst keeps the count above the limit until the
        // window runs out.
        ++callsInWindow;

        // Because the count is raised before this test, 24 calls pass per window: the 25th call
        // makes callsInWindow 25, which fails the less-than check.
        if (callsInWindow < maxCallsPerSecond) {
            return true;
        }

        AdLog.debug("MRAID ignoring call (too many calls per second!)");
        return false;
    }

    /**
     * Notifies of ready state, but only once
     */
    private void fireReadyOnce() {
        if (!readyPending) {
            return;
        }
        readyPending = false;

        // The listener is invoked later on the main thread, not inside the JavaScript call.
        if (listener != null) {
            // The listener is copied into a final local here, so a later setListener call does not
            // change which listener the posted task runs.
            final ReadyListener readyListener = listener;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    readyListener.onReady();
                }
            });
        }
    }

    @Override
    @JavascriptInterface
    public String getState() {
        fireReadyOnce();
        return bridge.getState();
    }

    @Override
    @JavascriptInterface
    public String getVersion() {
        fireReadyOnce();
        return bridge.getVersion();
    }

    @Override
    @JavascriptInterface
    public String getPlacementType() {
        fireReadyOnce();
        return bridge.getPlacementType();
    }

    @Override
    @JavascriptInterface
    public void useCustomClose(boolean useCustomClose) {
        // A refused call returns before fireReadyOnce, so it neither reaches the bridge nor counts
        // as the ready signal.
        if (!checkRateLimit()) {
            return;
        }
        fireReadyOnce();
        bridge.useCustomClose(useCustomClose);
    }

    @Override
    @JavascriptInterface
    public void expand() {
        if (!checkRateLimit()) {
            return;
        }
        fireReadyOnce();
        bridge.expand();
    }

    @Override
    @JavascriptInterface
    public void expand(String url) {
        if (!checkRateLimit()) {
            return;
        }
        fireReadyOnce();
        bridge.expand(url);
    }

    @Override
    @JavascriptInterface
    public void resize() {
        if (!checkRateLimit()) {
            return;
        }
        fireReadyOnce();
        bridge.resize();
    }

    @Override
    @JavascriptInterface
    public void setResizeProperties(String properties) {
        if (!checkRateLimit()) {
            return;
        }
        fireReadyOnce();
        bridge.setResizeProperties(properties);
    }

    @Override
    @JavascriptInterface
    public String getResizeProperties() {
        fireReadyOnce();
        return bridge.getResizeProperties();
    }

    @Override
    @JavascriptInterface
    public void close() {
        // close() is neither rate-limited nor a ready signal, so it always reaches the bridge and
        // leaves readyPending unchanged.
        bridge.close();
    }

    @Override
    @JavascriptInterface
    public boolean isViewable() {
        fireReadyOnce();
        return bridge.isViewable();
    }

    @Override
    @JavascriptInterface
    public void open(String url) {
        if (!checkRateLimit()) {
            return;
        }
        fireReadyOnce();
        bridge.open(url);
    }

    @Override
    @JavascriptInterface
    public void setExpandProperties(String properties) {
        if (!checkRateLimit()) {
            return;
        }
        fireReadyOnce();
        bridge.setExpandProperties(properties);
    }

    @Override
    @JavascriptInterface
    public String getExpandProperties() {
        fireReadyOnce();
        return bridge.getExpandProperties();
    }

    @Override
    @JavascriptInterface
    public void setOrientationProperties(String properties) {
        if (!checkRateLimit()) {
            return;
        }
        fireReadyOnce();
        bridge.setOrientationProperties(properties);
    }

    @Override
    @JavascriptInterface
    public String getOrientationProperties() {
        fireReadyOnce();
        return bridge.getOrientationProperties();
    }

    @Override
    @JavascriptInterface
    public String getMaxSize() {
        fireReadyOnce();
        return bridge.getMaxSize();
    }

    @Override
    @JavascriptInterface
    public String getScreenSize() {
        fireReadyOnce();
        return bridge.getScreenSize();
    }

    @Override
    @JavascriptInterface
    public String getCurrentPosition() {
        fireReadyOnce();
        return bridge.getCurrentPosition();
    }

    @Override
    @JavascriptInterface
    public String getDefaultPosition() {
        fireReadyOnce();
        return bridge.getDefaultPosition();
    }

    @Override
    @JavascriptInterface
    public boolean supports(String cmd) {
        fireReadyOnce();
        return bridge.supports(cmd);
    }

    @Override
    @JavascriptInterface
    public void storePicture(String uri) {
        if (!checkRateLimit()) {
            return;
        }
        fireReadyOnce();
        bridge.storePicture(uri);
    }

    @Override
    @JavascriptInterface
    public void createCalendarEvent(String event) {
        if (!checkRateLimit()) {
            return;
        }
        fireReadyOnce();
        bridge.createCalendarEvent(event);
    }

    @Override
    @JavascriptInterface
    public void playVideo(String uri) {
        if (!checkRateLimit()) {
            return;
        }
        fireReadyOnce();
        bridge.playVideo(uri);
    }

    @Override
    @JavascriptInterface
    public void onAddEventListener() {
        // Registering an event listener from JavaScript has no bridge call; it only counts as a
        // possible first call that reports readiness.
        fireReadyOnce();
    }

    @Override
    @JavascriptInterface
    public void onRemoveEventListener() {
        fireReadyOnce();
    }
}
