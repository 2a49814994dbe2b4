/*
 * Handles fullscreen HTML5 video on older WebViews by moving the platform's custom view into a
 * separate VideoActivity. showCustomView stores the view and its callback and launches the
 * activity from the host's activity; the activity then calls addFullscreenVideoView to place the
 * stored view in its own layout. hideCustomView detaches the view, resets its focused child's
 * listeners and tells the platform the view is hidden. removeFullscreenVideoView goes through the
 * chrome client's onHideCustomView, so the client's fullscreen flag and listeners are updated
 * along with this state. The view and callback are set together on show and cleared together on
 * hide.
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
 * Fullscreen video client used on API 11-15.
 */
public class LegacyVideoClient implements FullscreenVideoHandler {

    private VideoChromeClient chromeClient;

    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

	public LegacyVideoClient(VideoChromeClient chromeClient) {
		this.chromeClient = chromeClient;
	}
	
	@Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {

        AdLog.debug("VideoWebChromeClient - API 11-18 - onShowCustomView");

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

        AdLog.debug("VideoWebChromeClient - API 11-18 - onHideCustomView");
        
        if(customView != null) {
        	
			// The focused child is captured before the view is detached, so its listeners can
			// still be reset afterwards.
			View focused = ((FrameLayout)customView).getFocusedChild();
			
        	ViewParent parent = customView.getParent();
        	if (parent != null && parent instanceof ViewGroup) {
				((ViewGroup)parent).removeAllViews();
			}
        	
			if (focused != null) {
				ReflectionUtils.clearListenerInfo(focused);
			}
        }
        
        if (customViewCallback != null) {
        	// Callbacks whose class name contains ".chromium." get no onCustomViewHidden call; any
        	// other callback is notified.
        	boolean contentVideo = customViewCallback.getClass().getName().contains(".chromium."); 
        	if (!contentVideo) {
        		customViewCallback.onCustomViewHidden();
        	}
        }
        
        // Cleared even when the callback was skipped, so a later showCustomView is not treated as
        // a duplicate.
        customView = null;
        customViewCallback = null;
    }

	@Override
	public boolean addFullscreenVideoView(VideoActivity videoActivity) {
		
        AdLog.debug("VideoWebChromeClient - API 11-18 - addFullscreenVideoView");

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
		
        AdLog.debug("VideoWebChromeClient - API 11-18 - removeFullscreenVideoView");
        
        chromeClient.onHideCustomView();
	}
	
	@Override
	public void pauseFullscreenVideoView() {

		AdLog.debug("VideoWebChromeClient - API 11-18 - pauseFullscreenVideoView");
		
		if (customView != null) {
			View focusedView = ((FrameLayout)customView).getFocusedChild();
			
			// Pause through the HTML5 video view that owns the surface view
			try {
				// this$0 is the surface view's reference to its enclosing instance; a null or
				// unrelated focused child makes the lookup throw, which is only logged.
				Field this0Field = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView").getDeclaredField("this$0");
				this0Field.setAccessible(true);
				// pause is looked up on the superclass of the enclosing type and invoked on the
				// enclosing instance.
				this0Field.getType().getSuperclass().getMethod("pause").invoke(this0Field.get(focusedView));
			}
			catch (Exception e) {
				AdLog.warn("Failed to pause fullscreen video. Not instance of HTML5VideoView!?", e);
			}
		}
	}
	
	@Override
	public void showFullscreenMediaControls() {
		// Fullscreen media controls won't be shown in this version.
	}
}
