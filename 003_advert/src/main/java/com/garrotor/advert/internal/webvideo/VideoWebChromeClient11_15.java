/*
 * Fullscreen video provider for API 11 to 18, as chosen by VideoFactory. onShowCustomView stores
 * the page's FrameLayout video view and its callback, then launches FullscreenVideoActivity
 * through AdActivity. That screen pulls the view in with addFullscreenVideoView. Hiding removes
 * the view from its parent, clears listeners on its focused child, reports the hide to callbacks
 * whose class name lacks .chromium., and then forgets both. Pausing invokes pause on the
 * framework's fullscreen video object by reflection. A non-null customViewCallback marks a
 * fullscreen session in progress.
 */
package com.garrotor.advert.internal.webvideo;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.internal.Activities;
import com.garrotor.advert.internal.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class VideoWebChromeClient11_15 implements VideoWebChromeClientProvider {
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private VideoWebChromeClient webChromeClient;

    public VideoWebChromeClient11_15(VideoWebChromeClient webChromeClient) {
        this.webChromeClient = webChromeClient;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        Logger.logDebug("VideoWebChromeClient - API 11-18 - onShowCustomView");
        // Views other than FrameLayout are ignored entirely, so no screen opens and nothing is
        // stored.
        if (!(view instanceof FrameLayout)) {
            return;
        }

        // A video wants to be shown
        if (customViewCallback != null) {
            // A second show while a session is active closes the current one instead of opening
            // another; the new view is not kept.
            webChromeClient.onHideCustomView();
            return;
        }
        customView = view;
        customViewCallback = callback;

        VideoWebView webView = webChromeClient.getAttachedWebView();

        Intent intent = AdActivity.createIntent(
                webView.getContext(), Activities.FULLSCREEN_VIDEO_ACTIVITY, new FullscreenVideoActivity.FullscreenVideoActivityData(webChromeClient), false);

        // Started from the web view's activity context rather than from its own context.
        webView.getActivityContext().startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onHideCustomView() {
        Logger.logDebug("VideoWebChromeClient - API 11-18 - onHideCustomView");
        if (customView != null) {
            FrameLayout frame = (FrameLayout) customView;
            View focused = frame.getFocusedChild();

            ViewParent parent = customView.getParent();

            if (parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                // Empties the whole parent, not just the custom view.
                group.removeAllViews();
            }

            if (focused != null) {
                Reflection.clearViewListenerInfo(focused);
            }
        }

        // Callbacks whose class name contains ".chromium." are not told the view was hidden; all
        // others are.
        if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
            customViewCallback.onCustomViewHidden();
        }

        // Both are cleared in every case, so the next onShowCustomView starts a fresh session.
        customView = null;
        customViewCallback = null;
    }

    @Override
    public boolean addFullscreenVideoView(FullscreenVideoActivity fullscreenVideoActivity) {
        Logger.logDebug("VideoWebChromeClient - API 11-18 - addFullscreenVideoView");
        // Fails when no view is pending or the view is already attached, for example a repeated
        // call after setVideoView has put it into the container.
        if(customView == null || customView.getParent() != null) {
            return false;
        }

        // The web view is pointed at the fullscreen screen as its activity context before the view
        // moves there.
        webChromeClient.getAttachedWebView().setFullscreenActivityContext(fullscreenVideoActivity.getActivity());
        fullscreenVideoActivity.setVideoView(customView);
        return true;
    }

    @Override
    public void removeFullscreenVideoView() {
        Logger.logDebug("VideoWebChromeClient - API 11-18 - removeFullscreenVideoView");
        webChromeClient.onHideCustomView();
    }

    @Override
    public void pauseFullscreenVideoView() {
        Logger.logDebug("VideoWebChromeClient - API 11-18 - pauseFullscreenVideoView");
        if(customView == null) {
            return;

        }

        // The frame's focused child is expected to be the framework's VideoSurfaceView. Its field
        // this$0, the inner class's reference to its enclosing instance, leads to the fullscreen
        // video object, and pause is looked up on that object's superclass.
        FrameLayout frame = (FrameLayout) customView;
        View focused = frame.getFocusedChild();
        try {
            Class<?> videoSurfaceClass = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");

            Field field = videoSurfaceClass.getDeclaredField("this$0");
            field.setAccessible(true);

            Class<?> videoFullscreenClass = field.getType();
            Method pauseMethod = videoFullscreenClass.getSuperclass().getMethod("pause");

            pauseMethod.invoke(field.get(focused));
        } catch (Exception e) {
            // Any failure, including a focused child of another type, is only logged, and playback
            // is not changed by this call.
            Logger.logWarning("Failed to pause fullscreen video. Not instance of HTML5VideoView!?", e);
        }
    }

    @Override
    public void showFullscreenMediaControls() {
        // Not needed in this Android version
    }
}
