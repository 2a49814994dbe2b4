/*
 * Pauses a VideoWebView through pauseNow, even during fullscreen video, and swallows any
 * exception.
 */
package com.garrotor.advert.internal.webvideo;

import com.garrotor.advert.internal.Logger;

/**
 * Pauses inline playing or does nothing.
 * 
 */
public class VideoWebViewPauseNowTask implements VideoWebViewTask {
	
	@Override
	public void process(VideoWebView webView) {
		Logger.logDebug("Pausing video web view " + webView.hashCode());
		
		try {
			webView.pauseNow();
		} catch(Exception e) { }
	}
}
