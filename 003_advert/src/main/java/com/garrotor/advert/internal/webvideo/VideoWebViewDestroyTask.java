/*
 * Tears down a VideoWebView once. It skips views already marked destroyed; otherwise it clears
 * focus, stops loading, detaches the view from any parent ViewGroup and calls destroy.
 */
package com.garrotor.advert.internal.webvideo;

import android.view.ViewGroup;

import com.garrotor.advert.internal.Logger;

/**
 * Destroys bundled webview.
 *
 */
public class VideoWebViewDestroyTask implements VideoWebViewTask {
	
	@Override
	public void process(VideoWebView webview) {
		Logger.logDebug("Destroying video web view " + webview.hashCode());
		
		if(webview.isDestroyed()){
			Logger.logDebug("Video webView already destroyed");
			
			return;
		}
		
		webview.clearFocus();
		webview.stopLoading();
		
		// Detaching before destroy removes the view from the layout first.
		Object parentObject = webview.getParent();
		
		if(parentObject != null && parentObject instanceof ViewGroup) {
			((ViewGroup)parentObject).removeView(webview);
		}
		
		webview.destroy();
	}
}
