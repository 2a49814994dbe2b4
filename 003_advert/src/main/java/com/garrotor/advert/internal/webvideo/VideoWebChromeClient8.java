/*
 * Older-platform fullscreen video handler that, besides storing the custom view and starting the
 * fullscreen activity, expects the view's focused child to be a VideoView. It registers itself as
 * that player's prepared, completion and error listener. When the activity calls
 * addFullscreenVideoView, it builds a MediaController bound to that activity, which onPrepared and
 * showFullscreenMediaControls later display. Pausing goes straight to the stored VideoView, and
 * onHideCustomView drops all four pieces of session state together.
 */
package com.garrotor.advert.internal.webvideo;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.internal.Activities;
import com.garrotor.advert.internal.Logger;

/**
 * {@link WebChromeClient} for API < 11
 * 
 */
@SuppressWarnings("deprecation")
public class VideoWebChromeClient8 implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, VideoWebChromeClientProvider {
	private VideoWebChromeClient chromeClient;
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	
	private VideoView videoView;
	private MediaController mediaController;
	
	public VideoWebChromeClient8(VideoWebChromeClient chromeClient) {
		this.chromeClient = chromeClient;
	}

	@Override
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		Logger.logDebug("VideoWebChromeClient - API <11 - onShowCustomView");
		if(view instanceof FrameLayout) {
			// A show request during an open session ends the current one through the owning client
			// rather than starting another activity.
			if(customViewCallback != null) {
				chromeClient.onHideCustomView();
				return;
			}
			
			customView = view;
			customViewCallback = callback;
			
			View focusedChild = ((FrameLayout)customView).getFocusedChild();
			// Only a VideoView child can be driven here. Otherwise the session is ended at once,
			// so the stored view and callback don't linger without an activity.
			if (focusedChild instanceof VideoView) {
				videoView =(VideoView)focusedChild;
				videoView.setOnPreparedListener(this);// hide the loading indicator
				videoView.setOnCompletionListener(this);
				videoView.setOnErrorListener(this);

				// The intent hands the owning client to the fullscreen activity, which is started
				// from the held activity rather than the WebView's application-based context.
				VideoWebView webView = chromeClient.getAttachedWebView();
				Intent i = AdActivity.createIntent(webView.getContext(), Activities.FULLSCREEN_VIDEO_ACTIVITY, new FullscreenVideoActivity.FullscreenVideoActivityData(chromeClient), false);
				webView.getActivityContext().startActivity(i);
		    } else {
		    	onHideCustomView();
				Logger.logWarning("Failed to show fullscreen video. Not instance of VideoView!?");
		    }
		}
	}
	
	@Override
	public void onHideCustomView() {
		Logger.logDebug("VideoWebChromeClient - API <11 - onHideCustomView");

		// Chromium callbacks are not notified
        if(customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
        	// Only non-Chromium callbacks are told the view was hidden, judged by the callback's
        	// class name.
        	customViewCallback.onCustomViewHidden();
		}
		customView = null;
		customViewCallback = null;
		// The player and its controller belong to the session and are dropped with it.
		videoView = null;
		mediaController = null;
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
        // When the media is ready, the owning client's loading view is removed and controls are
        // shown. The controls appear only if addFullscreenVideoView has already created the
        // controller; otherwise a warning is logged.
        chromeClient.destroyVideoLoadingProgressView();
        
        showFullscreenMediaControls();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false reports the error as unhandled, so MediaPlayer goes on to call the
		// completion listener.
		return false;
	}
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Completion is forwarded to whatever listener the owning client holds. If none is set,
		// nothing happens.
		MediaPlayer.OnCompletionListener listener = chromeClient.getOnCompletionListener();
		if(listener != null) {
			listener.onCompletion(mediaPlayer);
		}
	}
	
	@Override
	public boolean addFullscreenVideoView(FullscreenVideoActivity fullscreenActivity) {
		Logger.logDebug("VideoWebChromeClient - API <11 - addFullscreenVideoView");
		
		// Fails when there is nothing to hand over or the view still has a parent.
		if(customView == null || customView.getParent() != null)
			return false;
		
		fullscreenActivity.setVideoView(customView);

		// The controller is built only now, because it needs the fullscreen activity as its
		// context.
		fixFullscreenMediaControls(fullscreenActivity);
		
		return true;
	}
	
	@Override
	public void removeFullscreenVideoView() {
		Logger.logDebug("VideoWebChromeClient - API <11 - removeFullscreenVideoView");
		
		if(customView != null) {
			Object parent = customView.getParent();
			if(parent != null && parent instanceof ViewGroup) {
				((ViewGroup)parent).removeView(customView);
			}
		}

		chromeClient.onHideCustomView();
	}
	
	@Override
	public void pauseFullscreenVideoView() {
		Logger.logDebug("VideoWebChromeClient - API <11 - pauseFullscreenVideoView");
		// Pauses the stored player directly. Without an open session, it only logs a warning.
		if(videoView != null) {
			videoView.pause();
		} else {
			Logger.logWarning("Failed to pause fullscreen video. VideoView is null!?");
		}
	}
	
	@Override
	public void showFullscreenMediaControls() {
		Logger.logDebug("VideoWebChromeClient - API <11 - showFullscreenMediaControls");

		if(mediaController != null) {
			mediaController.show();
		} else {
			Logger.logWarning("Failed to show fullscreen media controls.");
		}
	}
	
	private void fixFullscreenMediaControls(FullscreenVideoActivity activityWrapper) {
		Logger.logDebug("VideoWebChromeClient - API <11 - fixFullscreenMediaControls");

		if(videoView != null) {
			// Each fullscreen activity gets a new controller, which replaces any earlier one on
			// the VideoView.
			mediaController = new MediaController(activityWrapper.getActivity());
			videoView.setMediaController(mediaController);
		} else {
			Logger.logWarning("Failed to fix fullscreen media controls. VideoView is null!?");
		}
	}
}
