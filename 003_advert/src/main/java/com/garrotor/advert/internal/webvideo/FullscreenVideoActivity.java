/*
 * Hosts a web page's fullscreen HTML5 video in its own screen. onCreate takes the
 * VideoWebChromeClient from the intent data. It asks the client to attach its pending video view,
 * which comes back through setVideoView, and registers this screen for completion and fullscreen
 * events. If there is no client or no view can be attached, the screen finishes at once. Lifecycle
 * calls go to the VideoHandler that VideoFactory picks. Playback completion, the client leaving
 * fullscreen, or the container being hidden after a pause all end the screen.
 */
package com.garrotor.advert.internal.webvideo;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garrotor.advert.internal.ActivityBridge;

public class FullscreenVideoActivity extends ActivityBridge implements MediaPlayer.OnCompletionListener, VideoFullscreenListener {
    /**
     * Carries the VideoWebChromeClient to this screen as intent data; a null client makes onCreate
     * finish immediately.
     */
    public static class FullscreenVideoActivityData {
        private VideoWebChromeClient chromeClient;

        public FullscreenVideoActivityData(VideoWebChromeClient client) {
            chromeClient = client;
        }

        public VideoWebChromeClient getVideoWebChromeClient() {
            return chromeClient;
        }
    }

    private VideoHandler videoHandler;
    private VideoWebChromeClient webChromeClient;
    /**
     * Set in onPause and cleared in onResume; the container layout releases the video only when it
     * becomes hidden while this is true.
     */
    private boolean paused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        activity.setTheme(16973834);
        // Must run before any setContentView call, and setContentView is reached through
        // addFullscreenVideoView and setVideoView a few lines below, so this order cannot be
        // swapped.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Retrieve webChromeClient
        FullscreenVideoActivityData data = (FullscreenVideoActivityData) getIntentData();
        webChromeClient = data.getVideoWebChromeClient();

        if(webChromeClient == null) {
            activity.finish();
        } else if(!webChromeClient.addFullscreenVideoView(this)) {
            // No video view could be attached
            webChromeClient = null;
            activity.finish();
        } else {
            // Below API 19 this yields VideoHandlerFullscreenBelowKitkat; from API 19 on it yields
            // VideoHandlerFullscreen.
            videoHandler = VideoFactory.createFullscreenHandler(activity, webChromeClient);
            webChromeClient.setOnCompletionListener(this);

            webChromeClient.registerFullscreenListener(this);
        }

        Window window = activity.getWindow();

        // Never allow the device to sleep while playing video
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public Object getSystemService(String name) {
        // The window service always comes from this screen itself. Other names go to the web
        // view's original context while a client and its web view are attached, and to this screen
        // otherwise.
        if (name.equals(Context.WINDOW_SERVICE)) {
            return super.getSystemService(name);
        }
        if (webChromeClient != null) {
            VideoWebView videoWebView = webChromeClient.getWebView();

            if (videoWebView != null) {
                return videoWebView.getOriginalContext().getSystemService(name);
            }
        }
        return super.getSystemService(name);
    }

    @Override
    public void onResume() {
        paused = false;

        super.onResume();

        if(videoHandler != null) {
            videoHandler.onResume();
        }
    }

    @Override
    public void onPause() {
        // Set before the super call, so a visibility change fired during pausing already sees it.
        paused = true;
        super.onPause();

        Activity activity = getActivity();
        boolean isFinishing = activity.isFinishing();

        if(videoHandler != null) {
            // isRetaining is always passed as false here.
            videoHandler.onPause(false, isFinishing, activity.getChangingConfigurations());
        }

        // Released only when finishing, so a pause for backgrounding or a configuration change
        // keeps the video.
        if (isFinishing) {
            releaseVideo();
        }
    }

    /**
     * Each field is nulled after its teardown, so later calls from onPause or the container do
     * nothing. Hiding the custom view sends onFullscreenClosed to the listeners, and this screen
     * is still registered at that point.
     */
    private void releaseVideo() {
        if(videoHandler != null) {
            videoHandler.onDestroy();
            videoHandler = null;
        }

        if(webChromeClient != null) {
            if(webChromeClient.isInFullscreenVideoMode()) {
                webChromeClient.onHideCustomView();
            }

            webChromeClient.unregisterFullscreenListener(this);
            webChromeClient = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Registered on the client in onCreate; the end of playback closes the screen.
        getActivity().finish();
    }

    /**
     * Black container for the video. When it stops being visible after the screen has paused, it
     * releases the video and finishes the screen unless it is already finishing.
     */
    private class FullscreenContainerLayout extends FrameLayout {
        public FullscreenContainerLayout(Context context) {
            super(context);
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);

            if(visibility != View.VISIBLE && paused) {
                releaseVideo();

                Activity activity = getActivity();

                if(!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * Called back by the chrome client's provider during addFullscreenVideoView; the custom view
     * fills the whole container.
     */
    public void setVideoView(View customView) {
        Activity activity = getActivity();

        FullscreenContainerLayout layout = new FullscreenContainerLayout(activity);
        layout.setBackgroundResource(android.R.color.black);

        layout.addView(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        activity.setContentView(layout);
    }

    /**
     * Left empty; only the close event acts on this screen.
     */
    @Override
    public void onFullscreenOpened() {

    }

    /**
     * Reached, for example, from onHideCustomView inside releaseVideo; the isFinishing check
     * avoids finishing twice.
     */
    @Override
    public void onFullscreenClosed() {
        Activity activity = getActivity();

        if(!activity.isFinishing()) {
            activity.finish();
        }
    }
}
