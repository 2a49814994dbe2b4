/*
 * Handles a page's custom fullscreen view for a VideoChromeClient owner, when that view is a
 * FrameLayout whose focused child is a VideoView. showCustomView stores the view and callback,
 * routes the VideoView's prepared, completion and error events here, and launches a VideoActivity
 * through AdActivity. addFullscreenVideoView later places the view in that activity and attaches a
 * MediaController. removeFullscreenVideoView detaches the view and asks the owner to hide it, and
 * hideCustomView resets all four fields.
 */
package com.garrotor.advert.internal.video;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.internal.ActivityClassNames;
import com.garrotor.advert.internal.AdLog;

public class VideoWebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, FullscreenVideoHandler {
    /**
     * Supplies the host web view, the loading view, the completion listener and hide requests.
     */
    private VideoChromeClient owner;

    private View fullscreenView;
    /**
     * A non-null callback marks a custom view as shown, and showCustomView and hideCustomView use
     * it as that state flag.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    private VideoView videoView;
    /**
     * Created only in fixFullscreenMediaControls, so showFullscreenMediaControls works only after
     * addFullscreenVideoView.
     */
    private MediaController mediaController;

    public VideoWebChromeClient(VideoChromeClient owner) {
        this.owner = owner;
    }

    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        AdLog.debug("VideoWebChromeClient - API <11 - onShowCustomView");

        if (!(view instanceof FrameLayout)) {
            // we don't handle other views right now
            return;
        }

        // A second show request while one is active does not replace the first; it asks the owner
        // to hide the current view and ignores the new one.
        if (customViewCallback != null) {
            // hide existing view if already exists
            owner.onHideCustomView();
            return;
        }

        fullscreenView = view;
        customViewCallback = callback;

        // The fields are stored before this check so that the hideCustomView call on failure can
        // notify the callback and reset them.
        Object focused = ((FrameLayout) fullscreenView).getFocusedChild();
        if (!(focused instanceof VideoView)) {
            hideCustomView();
            AdLog.warn("Failed to show fullscreen video. Not instance of VideoView!?");
            return;
        }

        videoView = (VideoView) focused;

        // route the video's playback events to this client
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);

        // The cast assumes the owner's host is a VideoWebView; the intent is built with the web
        // view's context but started from its activity field.
        VideoWebView webView = (VideoWebView) owner.getHost();
        Intent intent = AdActivity.createIntent(
                webView.getContext(),
                ActivityClassNames.EXTRA_ACTIVITY,
                new VideoActivity.IntentParams(owner),
                false
            );
        webView.getActivity().startActivity(intent);
    }

    @Override
    public void hideCustomView() {
        AdLog.debug("VideoWebChromeClient - API <11 - onHideCustomView");

        // A callback whose class name contains ".chromium." is not invoked, only dropped; the
        // fields are cleared in both cases.
        if(customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
            customViewCallback.onCustomViewHidden();
        }

        fullscreenView = null;
        customViewCallback = null;
        videoView = null;
        mediaController = null;
    }

    /** Called when the media file is ready for playback. */
    public void onPrepared(MediaPlayer mp) {
        // The controls shown here appear only if a MediaController was already attached by
        // addFullscreenVideoView.
        owner.removeLoadingView();

        showFullscreenMediaControls();
    }

    /** Called when there has been an error during video load or playback. */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false lets MediaPlayer go on to call the completion listener, so an error ends
        // like a finished video.
        return false;
    }

    /** Notification that the file is done playing. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion is forwarded to the owner's listener when one is set; with none it is
        // ignored.
        MediaPlayer.OnCompletionListener client = owner.getCompletionListener();
        if (client != null) {
            client.onCompletion(mp);
        }
    }

    @Override
    public boolean addFullscreenVideoView(VideoActivity videoActivity) {
        AdLog.debug("VideoWebChromeClient - API <11 - addFullscreenVideoView");

        // Returns false when no view is stored or the view already has a parent, since a view can
        // have only one parent; true means the activity now shows it.
        if(fullscreenView == null || fullscreenView.getParent() != null) {
            return false;
        }

        videoActivity.showFullscreenView(fullscreenView);

        fixFullscreenMediaControls(videoActivity);

        return true;
    }

    @Override
    public void removeFullscreenVideoView() {
        AdLog.debug("VideoWebChromeClient - API <11 - removeFullscreenVideoView");

        if(fullscreenView != null) {
            ViewParent parent = fullscreenView.getParent();
            // Only a ViewGroup parent can remove the view, and the owner is told to hide it either
            // way.
            if(parent != null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(fullscreenView);
            }
        }

        owner.onHideCustomView();
    }


    @Override
    public void pauseFullscreenVideoView() {
        AdLog.debug("VideoWebChromeClient - API <11 - pauseFullscreenVideoView");

        if(videoView != null) {
            videoView.pause();
        }
        else {
            AdLog.warn("Failed to pause fullscreen video. VideoView is null!?");
        }
    }

    @Override
    public void showFullscreenMediaControls() {
        AdLog.debug("VideoWebChromeClient - API <11 - showFullscreenMediaControls");

        if(mediaController != null) {
            mediaController.show();
        }
        else {
            AdLog.warn("Failed to show fullscreen media controls.");
        }
    }

    private void fixFullscreenMediaControls(VideoActivity videoActivity) {
        AdLog.debug("VideoWebChromeClient - API <11 - fixFullscreenMediaControls");

        if(videoView != null) {
            // Each call makes a new MediaController bound to the activity, replacing any earlier
            // one on the VideoView.
            mediaController = new MediaController(videoActivity.getActivity());
            videoView.setMediaController(mediaController);
        }
        else {
            AdLog.warn("Failed to fix fullscreen media controls. VideoView is null!?");
        }
    }
}
