/*
 * Stops an HTML5 video that the platform's internal player is showing for one VideoWebView, using
 * reflection on android.webkit internals. The constructor caches the proxy class, its mWebView
 * field and WebViewClassic.getWebView. execute reads the player's static current proxy and checks
 * through matchesWebView that it belongs to the host. It then pauses, resets and releases the
 * video view and clears the proxy. Every failure is swallowed.
 */
package com.garrotor.advert.internal.video;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class VideoPlaybackStopper implements VideoResumeListener {

    private Class<?> videoViewProxyClass;
    private Field webViewField;
    private Method getWebViewMethod;

    /**
     * If a lookup fails, the fields after it stay null and the exception is dropped, which makes
     * later matching fail.
     */
    public VideoPlaybackStopper() {
        try {
            videoViewProxyClass = Class.forName("android.webkit.HTML5VideoViewProxy");
            webViewField = videoViewProxyClass.getDeclaredField("mWebView");
            webViewField.setAccessible(true);
            Class<?> webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
            getWebViewMethod = webViewClassicClass.getDeclaredMethod("getWebView");
        }
        catch (Exception ex) {
            // fail silently
        }
    }

    @Override
    public void execute(VideoWebView host) {
        try {
            Class<?> videoViewClass = Class.forName("android.webkit.HTML5VideoView");
            Class<?> videoPlayerClass = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");

            Field currentProxyField = videoPlayerClass.getDeclaredField("mCurrentProxy");
            currentProxyField.setAccessible(true);
            // mCurrentProxy is static and read with get(null); when there is no proxy, or the
            // proxy belongs to another web view, nothing is touched.
            Object currentProxy = currentProxyField.get(null);
            if (currentProxy == null || !matchesWebView(currentProxy, host)) {
                return;
            }

            Field videoViewField = videoPlayerClass.getDeclaredField("mHTML5VideoView");
            videoViewField.setAccessible(true);
            Object videoView = videoViewField.get(null);
            if (videoView != null) {
                // Each of the three calls is tried on its own, so a method missing at this
                // platform level skips only that step; other exceptions, such as those from
                // invoke, go to the outer catch and end the method.
                try {
                    Method pauseAndDispatchMethod = videoViewClass.getDeclaredMethod("pauseAndDispatch", videoViewProxyClass);
                    pauseAndDispatchMethod.invoke(videoView, currentProxy);
                }
                catch (NoSuchMethodException ex1) {
                }
                try {
                    Method resetMethod = videoViewClass.getDeclaredMethod("reset");
                    resetMethod.invoke(videoView);
                }
                catch (NoSuchMethodException ex2) {
                }
                try {
                    Method releaseMethod = videoViewClass.getDeclaredMethod("release");
                    releaseMethod.invoke(videoView);
                }
                catch (NoSuchMethodException ex2) {
                }
            }

            // Clearing the static mCurrentProxy detaches the stopped proxy from the shared player.
            if (currentProxy != null) {
                currentProxyField.set(null, null);
            }
        }
        catch (Exception ex) {
            // fail silently
        }
    }

    private boolean matchesWebView(Object currentProxy, VideoWebView host) {
        try {
            // A webViewField left null by a failed constructor lookup throws here, and that counts
            // as no match.
            Object proxyWebView = webViewField.get(currentProxy);
            if (proxyWebView == null) {
                return false;
            }

            // A WebViewClassic held by the proxy is unwrapped through getWebView, so the
            // comparison below is made against a WebView object.
            if (proxyWebView.getClass().getName().equals("android.webkit.WebViewClassic")) {
                proxyWebView = getWebViewMethod.invoke(proxyWebView);
            }

            // if not same web view, return false -- dont stop a video played by another web view
            return proxyWebView.hashCode() == host.hashCode();
        }
        catch (Exception ex) {
            return false;
        }
    }
}
