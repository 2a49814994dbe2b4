/*
 * A WebChromeClient for the ad web view that routes HTML5 fullscreen video through a
 * FullscreenVideoHandler chosen by VideoComponentFactory, reports JavaScript console errors, and
 * handles popup windows and JS dialogs. onShowCustomView and onHideCustomView delegate to the
 * handler and then update the fullscreen flag, which notifies every registered FullscreenListener.
 * VideoActivity attaches to the client through attachVideo and registers itself as the completion
 * listener. The host VideoWebView is shared with the handler, which casts it and uses its
 * activity; clearHost drops the host together with the completion listener. The remaining
 * protected methods only delegate to the handler.
 */
package com.garrotor.advert.internal.video;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.JsExceptionReportTask;
import com.garrotor.advert.internal.MraidWebView;
import com.garrotor.advert.internal.MraidWebViewClient;

import java.util.ArrayList;
import java.util.List;

public class VideoChromeClient extends WebChromeClient {

	/**
	 * Tracks the last show or hide call and is read through isFullscreen.
	 */
	private boolean fullscreen = false;
	protected MediaPlayer.OnCompletionListener completionListener;
	protected View loadingView;
	
	private VideoWebView host;
	private FullscreenVideoHandler fullscreenClient;
	
	/**
	 * Duplicates are rejected on add, so each listener is notified at most once per change.
	 */
	private List<FullscreenListener> fullscreenListeners = new ArrayList<FullscreenListener>();
	
	public VideoChromeClient(VideoWebView host) {
		this.host = host;
		this.fullscreenClient = VideoComponentFactory.createFullscreenClient(this);
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		
		// Create new temp webView always using application context
		WebView tempWebView = new WebView(view.getContext().getApplicationContext());
		
		// The popup gets a client that hands its first navigation back to the web view that asked
		// for the window.
		tempWebView.setWebViewClient(new PopupWebViewClient(view));
		
		WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
        transport.setWebView(tempWebView);
        // The transport carries the new web view back to the requesting WebView; returning true
        // reports the window as created.
        resultMsg.sendToTarget();

        return true;
	}
	
	/**
	 * WebViewClient for the temp webview created when intercepting a onCreateWindow call in the user's webview.
	 *
	 */
	private class PopupWebViewClient extends WebViewClient {
		
		private WebView webView; 
		
		public PopupWebViewClient(WebView webView) {
			this.webView = webView;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView tempWebView, String url) {

			AdLog.debug("intercept opening new window for " + url);
			
			boolean handled = false;
			
			if (webView instanceof MraidWebView) {
				
				WebViewClient client = ((MraidWebView)webView).getClient();
				if (client != null && client instanceof MraidWebViewClient) {
					// The MRAID client may claim the URL; only an unclaimed URL is loaded into the
					// original web view.
					handled = ((MraidWebViewClient)client).shouldOverrideUrl(webView, url);
				}
			}
			
			if (!handled) {				
				// Not handled by webView - load url on main webview
				webView.loadUrl(url);
			}
			
			// After its first URL the popup is destroyed and no longer refers to the original web
			// view.
			webView = null;
			
			tempWebView.destroy();
			return true;
		}
	}
	
	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {

		if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
			
			String errorMessage = cm.message();
			
			String error = "";
			
			// Example: "Uncaught TypeError: x is undefined" gives e=TypeError and o="x is
			// undefined", followed by the line number and source; the regex keeps the last word
			// ending in error or Error.
			if (cm.message().matches(".*[eE]rror.*")) {
				// javascript error
				
				error = "e=" + errorMessage.replaceAll(".*(\\b[a-zA-Z]*[eE]rror).*", "$1").trim() + 
						"&o=" + errorMessage.substring(errorMessage.indexOf(":") + 1).trim() + " Line Number " + cm.lineNumber() + " of " + cm.sourceId();
			}
			else {
				// other unhandled error
				error = "e=" + cm.message().trim() + "&o=" + " Line Number " + cm.lineNumber() + " of " + cm.sourceId();
			}

			// Only ERROR-level messages are reported; every level is still logged below.
			new JsExceptionReportTask(error).execute();
		}
		
		final String logMessage = cm.message() + "  --> level: " + cm.messageLevel().name() + 
				" -- From line " + cm.lineNumber() + " of " + cm.sourceId();

		final String logTag = "ChromeClient";

		// LOG, TIP, DEBUG and WARNING messages are all logged as warnings; only ERROR is logged as
		// an error.
		switch (cm.messageLevel()) {
			case LOG:
			case TIP:
			case DEBUG:
			case WARNING:
				AdLog.warn(logTag, logMessage);
				break;
			case ERROR:
				AdLog.error(logTag, logMessage);
				break;
		}

		// Returning true marks the message as handled, so the WebView does not log it again
		// itself.
		return true;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
	}

	// JS dialogs need an Activity context; otherwise the dialog is cancelled
	
	private boolean blockDialog(Context context, JsResult result) {
		if (context instanceof Activity) return false;

		// Cancelling resolves the JS call so the page does not wait on a dialog that is never
		// shown.
		result.cancel();
		return true;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		
		// A blocked dialog is already cancelled and reported as handled; otherwise the default
		// dialog is used.
		if (blockDialog(view.getContext(), result)) {
			AdLog.warn("Cannot create alert dialog with message: " + "\"" + message + "\"");
			return true;
		}
		
		return super.onJsAlert(view, url, message, result);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		
		if (blockDialog(view.getContext(), result)) {
			AdLog.warn("Cannot create confirm dialog with message: " + "\"" + message + "\"");
			return true;
		}
		
		return super.onJsConfirm(view, url, message, result);
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		
		if (blockDialog(view.getContext(), result)) {
			AdLog.warn("Cannot create prompt dialog with message: " + "\"" + message + "\"");
			return true;
		}
		
		return super.onJsPrompt(view, url, message, defaultValue, result);
	}
	
	public void setCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
		this.completionListener = completionListener;
	}
	
	public MediaPlayer.OnCompletionListener getCompletionListener() {
		return completionListener;
	}
	
	public boolean isFullscreen() {
		return fullscreen;
	}
	
	protected VideoWebView getHost() {
		return host;
	}
	
	@Override
	public View getVideoLoadingProgressView() {
		
		ProgressBar progressBar  = new ProgressBar(host.getContext());
		progressBar.setIndeterminate(true);

        android.view.ViewGroup.LayoutParams layoutParams = new android.view.ViewGroup.LayoutParams(
        		android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBar.setLayoutParams(layoutParams);
		
		// Kept so removeLoadingView can detach this spinner later.
		loadingView = progressBar;
		
		return progressBar;
	}
	
	public void removeLoadingView() {
		// Needs a view from getVideoLoadingProgressView; the field is null again afterwards.
		loadingView.setVisibility(View.GONE);
		
		ViewParent parent = loadingView.getParent();
		if (parent != null && parent instanceof ViewGroup) {
			((ViewGroup)parent).removeView(loadingView);
		}
		
		loadingView = null;
	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
		// The requested orientation is ignored; both overloads share one path.
		onShowCustomView(view, callback);
	}

	@Override
    public void onShowCustomView(View view, CustomViewCallback callback) {

        super.onShowCustomView(view, callback);

        // The handler runs before the flag is set, so it sees the previous fullscreen state.
        fullscreenClient.showCustomView(view, callback);
		
        setFullscreen(true);
    }

	@Override
    public void onHideCustomView() {
		super.onHideCustomView();
		
		// The handler clears its stored view and callback before listeners learn that fullscreen
		// has ended.
		fullscreenClient.hideCustomView();
		
    	setFullscreen(false);
    }

	private void setFullscreen(boolean fullscreen) {
    	
    	this.fullscreen = fullscreen;
    	
		notifyFullscreenListeners();
    }

	/**
	 * After this, getHost and getHostView return null and completion events reach no listener.
	 */
	public void clearHost() {
    	host = null;
    	completionListener = null;
    }
	
    public VideoWebView getHostView() {
    	return host;
    }
	
	public void addFullscreenListener(FullscreenListener listener) {

		// contains uses equals, so an equal listener already in the list is not added again.
		if (fullscreenListeners.contains(listener)) {
			return;
		}

		fullscreenListeners.add(listener);
		
		AdLog.debug("Video fullscreen listener registered");
	}
	
	public void removeFullscreenListener(FullscreenListener listener) {
		
		if (fullscreenListeners.remove(listener)) {
		
			AdLog.debug("Video fullscreen listener unregistered");
		}
	}
	
	private void notifyFullscreenListeners() {
		
		AdLog.debug("Video fullscreen - notifying " + fullscreenListeners.size() + " listeners.");
		
		// The debug message is logged even when the list is empty.
		if (fullscreenListeners.size() == 0) return;
		
		for (FullscreenListener listener : fullscreenListeners) {
            if (fullscreen) {
            	listener.onFullscreenShown();
            }
            else {
            	listener.onFullscreenHidden();
            }
		}
	}
	
	protected boolean attachVideo(VideoActivity videoActivity) {
		
		// True only when the handler placed its stored view in the activity.
		return fullscreenClient.addFullscreenVideoView(videoActivity);
	}
	
	protected void hookPlayer() {
		
		fullscreenClient.removeFullscreenVideoView();
	}
	
	protected void stopTimer() {
		
		fullscreenClient.pauseFullscreenVideoView();
	}
	
	protected void initHook() {
		
		fullscreenClient.showFullscreenMediaControls();
	}
}
