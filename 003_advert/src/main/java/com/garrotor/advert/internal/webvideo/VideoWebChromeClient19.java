/*
 * Routes HTML5 fullscreen video from the owning VideoWebChromeClient into a separately started
 * fullscreen activity. onShowCustomView stores the view and callback the WebView hands over and
 * starts that activity. The activity then takes the stored view through addFullscreenVideoView and
 * gives it back through removeFullscreenVideoView, which ends the session through the owning
 * client's onHideCustomView. A non-null customViewCallback marks an open session.
 */
package com.garrotor.advert.internal.webvideo;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.garrotor.advert.AdActivity;
import com.garrotor.advert.internal.Activities;
import com.garrotor.advert.internal.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * {@link android.webkit.WebChromeClient} for API 19+
 * 
 */
public class VideoWebChromeClient19 implements VideoWebChromeClientProvider {
	private VideoWebChromeClient chromeClient;
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	
	public VideoWebChromeClient19(VideoWebChromeClient chromeClient) {
		this.chromeClient = chromeClient;
	}

	@Override
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		Logger.logDebug("VideoWebChromeClient - API 19+ - onShowCustomView");
		// Only FrameLayout custom views are handled; any other view is ignored without a log
		// entry.
		if(view instanceof FrameLayout) {
			// A show request while a session is already open ends that session through the owning
			// client instead of starting a second activity.
			if(customViewCallback != null) {
				chromeClient.onHideCustomView();
				return;
			}
			
			customView = view;
			customViewCallback = callback;
			
			// The intent carries the owning client so the activity can call back into
			// addFullscreenVideoView. It is started from the held activity, because the WebView's
			// own context wraps the application context.
			VideoWebView webView = chromeClient.getAttachedWebView();
			Intent i = AdActivity.createIntent(webView.getContext(), Activities.FULLSCREEN_VIDEO_ACTIVITY, new FullscreenVideoActivity.FullscreenVideoActivityData(chromeClient), false);
			webView.getActivityContext().startActivity(i);
		}
	}
	
	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	public void onHideCustomView() {
		// The callback is notified only when its class name lacks ".chromium.". Both fields are
		// then cleared so the next show request starts a fresh session.
		Logger.logDebug("VideoWebChromeClient - API 19+ - onHideCustomView");

		// Chromium callbacks are not notified
        if(customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
        	customViewCallback.onCustomViewHidden();
		}
		customView = null;
		customViewCallback = null;
	}
	
	@Override
	public boolean addFullscreenVideoView(FullscreenVideoActivity fullscreenActivity) {
		Logger.logDebug("VideoWebChromeClient - API 19+ - addFullscreenVideoView");
		
		// Returns false when no view is stored or the view already has a parent, since a View can
		// be attached in only one place.
		if(customView == null || customView.getParent() != null)
			return false;
		
		// Lets VideoWebView answer window-service lookups from the fullscreen activity while this
		// session lasts.
		chromeClient.getAttachedWebView().setFullscreenActivityContext(fullscreenActivity.getActivity());
		
		fullscreenActivity.setVideoView(customView);
		
		return true;
	}
	
	@Override
	public void removeFullscreenVideoView() {
		Logger.logDebug("VideoWebChromeClient - API 19+ - removeFullscreenVideoView");
		
		if(customView != null) {
			Object parent = customView.getParent();
			if(parent != null && parent instanceof ViewGroup) {
				((ViewGroup)parent).removeView(customView);
			}
		}
		
		// Runs after the view is detached, so the view has no parent when the session state is
		// cleared.
		chromeClient.onHideCustomView();
	}
	
	@Override
	public void pauseFullscreenVideoView() {
		Logger.logDebug("VideoWebChromeClient - API 19+ - pauseFullscreenVideoView");

		if(customView == null)
			return;

        // The focused child is expected to be the video surface, an inner class whose outer
        // instance is reached through its "this$0" field and has "pause" called on it.
        View focusedChild = ((FrameLayout)customView).getFocusedChild();

		// Any reflection failure is caught, including a null focused child or a missing class, and
		// is logged while the video keeps playing.
		try {
			Class<?> contentVideoViewClass = Class.forName("com.android.org.chromium.content.browser.ContentVideoView$VideoSurfaceView");
			Field field = contentVideoViewClass.getDeclaredField("this$0");
			field.setAccessible(true);
			Method method = field.getType().getMethod("pause");
			method.invoke(field.get(focusedChild));
		} catch (Exception e) {
	    	Logger.logWarning("Failed to pause fullscreen video. Not instance of ContentVideoView!?", e);
		}
	}
	
	@Override
	public void showFullscreenMediaControls() {
		// Nothing is shown for this platform; the call only logs.
		Logger.logDebug("VideoWebChromeClient - API 19+ - showFullscreenMediaControls");
	}
}
