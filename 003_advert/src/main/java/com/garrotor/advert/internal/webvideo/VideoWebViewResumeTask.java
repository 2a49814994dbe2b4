/*
 * Gives the VideoWebView focus, then resumes it; resume does nothing unless the view was paused.
 */
package com.garrotor.advert.internal.webvideo;

import com.garrotor.advert.internal.Logger;

/**
 * Resumes inline playing or does nothing.
 * 
 */
public class VideoWebViewResumeTask implements VideoWebViewTask {
	
	@Override
	public void process(VideoWebView webView) {
		Logger.logDebug("Resuming video web view " + webView.hashCode());
		
		webView.requestFocus();
		webView.resume();
	}
}
