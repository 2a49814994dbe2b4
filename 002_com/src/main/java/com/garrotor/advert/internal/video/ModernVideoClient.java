/*
 * Handles fullscreen HTML5 video on newer WebViews by moving the platform's custom view into a
 * separate VideoActivity. showCustomView stores the view and its callback and launches the
 * activity from the host's activity; the activity then calls addFullscreenVideoView to place the
 * stored view. Unlike the legacy client, hideCustomView only notifies the platform and clears
 * state; the view is detached in removeFullscreenVideoView, which then goes through the chrome
 * client's onHideCustomView so the client's fullscreen flag and listeners follow. The view and
 * callback are set together on show and cleared together on hide.
 */
package com.garrotor.advert.internal.video;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.internal.ActivityClassNames;
import com.garrotor.advert.internal.AdLog;

import java.lang.reflect.Field;

/**
 * Fullscreen video client used on API 19+.
 */
public class ModernVideoClient implements FullscreenVideoHandler {

    private VideoChromeClient chromeClient;
    
	private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    
	public ModernVideoClient(VideoChromeClient chromeClient) {
		this.chromeClient = chromeClient;
	}
    
	@Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {

        AdLog.debug("VideoWebChromeClient - API 19+ - onShowCustomView");

        // Views that are not a FrameLayout are ignored: nothing is stored and no activity is
        // started.
        if (view instanceof FrameLayout) {
        	
        	// The incoming view is dropped; hiding clears the stored pair, so the next show call
        	// is accepted.
        	if (this.customViewCallback != null) {
        		// something wrong - new call of showing fullscreen view without hiding previous one
        		chromeClient.onHideCustomView();
        		return;
        	}
        	
            customView = view;
            this.customViewCallback = customViewCallback;
            
            VideoWebView videoWebView = (VideoWebView) chromeClient.getHost();

            // Launch the video activity from the host web view's activity
			Intent intent = AdActivity.createIntent(videoWebView.getContext(), ActivityClassNames.EXTRA_ACTIVITY,
                	new VideoActivity.IntentParams(chromeClient), false);

            videoWebView.getActivity().startActivity(intent);
        }
	}

	@Override
    public void hideCustomView() {

        AdLog.debug("VideoWebChromeClient - API 19+ - onHideCustomView");
        
        if (customViewCallback != null) {
        	// Callbacks whose class name contains ".chromium." get no onCustomViewHidden call; any
        	// other callback is notified.
        	boolean contentVideo = customViewCallback.getClass().getName().contains(".chromium.");
        	if (!contentVideo) {
        		customViewCallback.onCustomViewHidden();
        	}
        }
        
        customView = null;
        customViewCallback = null;
	}

	@Override
	public boolean addFullscreenVideoView(VideoActivity videoActivity) {

        AdLog.debug("VideoWebChromeClient - API 19+ - addFullscreenVideoView");

        // The view can be placed only while it exists and has no parent; a false result makes
        // VideoActivity finish itself.
        if (customView != null && customView.getParent() == null) {
        	
            ((VideoWebView) chromeClient.getHost()).setContext((Context) videoActivity.getActivity());
            videoActivity.showFullscreenView(customView);
            return true;
        }
        
        return false;
	}

	@Override
	public void removeFullscreenVideoView() {

        AdLog.debug("VideoWebChromeClient - API 19+ - removeFullscreenVideoView");
        
        // Detaching has to come first: onHideCustomView leads to hideCustomView, which nulls
        // customView.
        if (customView != null) {
        	ViewParent parent = customView.getParent();
        	if (parent != null && parent instanceof ViewGroup) {
				((ViewGroup)parent).removeView(customView);
			}
        }
        
        chromeClient.onHideCustomView();
	}

	@Override
	public void pauseFullscreenVideoView() {
		
		AdLog.debug("VideoWebChromeClient - API 19+ - pauseFullscreenVideoView");
		
		if (customView != null) {
			
			View focusedView = ((FrameLayout)customView).getFocusedChild();
			
			try {
				// this$0 is the surface view's reference to its enclosing ContentVideoView; a null
				// or unrelated focused child makes the lookup throw, which is only logged.
				Field this0Field = Class.forName("com.android.org.chromium.content.browser.ContentVideoView$VideoSurfaceView").getDeclaredField("this$0");
				this0Field.setAccessible(true);
				// Unlike the legacy client, pause is looked up on the enclosing type itself.
				this0Field.getType().getMethod("pause").invoke(this0Field.get(focusedView));
			}
			catch (Exception e) {
				AdLog.warn("Failed to pause fullscreen video. Not instance of ContentVideoView!?", e);
			}
		}
	}

	@Override
	public void showFullscreenMediaControls() {
		
		// Only logs; no controls are shown.
		AdLog.debug("VideoWebChromeClient - API 19+ - showFullscreenMediaControls");
	}
}
