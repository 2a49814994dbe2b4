package com.garrotor.advert.internal.video;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.internal.ComponentNames;

/**
 * Fullscreen video state for KitKat and later: the web view hands over a FrameLayout, which is
 * shown by an {@link ActionReceiver} started from the host's activity.
 */
public class NativeVideoState implements VideoState {

    private final VideoChromeClient client;
    private View customView;
    private WebChromeClient.CustomViewCallback callback;

    public NativeVideoState(VideoChromeClient client) {
        this.client = client;
    }

    @Override
    public void attach(View view, WebChromeClient.CustomViewCallback callback) {
        // Only FrameLayout views are shown; any other view is ignored.
        if (!(view instanceof FrameLayout)) {
            return;
        }

        // A second request while a view is held hides the held one and drops the new one.
        if (this.callback != null) {
            client.onHideCustomView();
            return;
        }

        ActivityHost host = client.getHost();
        if (host == null) {
            return;
        }

        customView = view;
        this.callback = callback;

        // When the page plays the video on a VideoView, its end reaches the client's completion
        // listener (the fullscreen activity, which then closes).
        View focused = ((FrameLayout) view).getFocusedChild();
        if (focused instanceof VideoView) {
            ((VideoView) focused).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    MediaPlayer.OnCompletionListener listener = client.getCompletionListener();
                    if (listener != null) {
                        listener.onCompletion(mp);
                    }
                }
            });
        }

        // The activity picks the view up through attachActivity, so it stays parentless until then.
        Intent intent = AdActivity.createIntent(host.getContext(), ComponentNames.actionReceiverName,
                new ActionReceiver.ControllerHolder(client), false);
        host.getActivityContext().startActivity(intent);
    }

    @Override
    public void detach() {
        // Chromium's own callbacks are not told; the web view restores its video itself.
        if (callback != null && !callback.getClass().getName().contains(".chromium.")) {
            callback.onCustomViewHidden();
        }

        customView = null;
        callback = null;
    }

    @Override
    public boolean attachActivity(ActionReceiver receiver) {
        // A view can have one parent only, so it is shown at most once.
        if (customView == null || customView.getParent() != null) {
            return false;
        }

        receiver.showVideoView(customView);
        return true;
    }

    @Override
    public boolean attachActivity(VideoActivity videoActivity) {
        if (customView == null || customView.getParent() != null) {
            return false;
        }

        videoActivity.showFullscreenView(customView);
        return true;
    }

    @Override
    public void onResume() {
        // The view leaves the fullscreen activity first, then the client hides it, which also
        // tells the listeners.
        if (customView != null) {
            ViewParent parent = customView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(customView);
            }
        }

        client.onHideCustomView();
    }

    protected View getCustomView() {
        return customView;
    }

    @Override
    public void onPause() {
        // The web view plays the fullscreen video, so pausing the web view pauses it.
        ActivityHost host = client.getHost();
        if (customView != null && host != null) {
            host.pauseAd();
        }
    }
}
