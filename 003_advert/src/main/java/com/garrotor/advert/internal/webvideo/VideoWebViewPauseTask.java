/*
 * Pauses a VideoWebView through pause, which is refused during fullscreen video; any exception is
 * swallowed.
 */
package com.garrotor.advert.internal.webvideo;

import com.garrotor.advert.internal.Logger;

/**
 * Pauses inline playing or does nothing.
 * 
 */
public class VideoWebViewPauseTask implements VideoWebViewTask {
	
	@Override
	public void process(VideoWebView webView) {
		Logger.logDebug("Pausing video web view " + webView.hashCode());
		
		try {
			webView.pause();
		} catch(Exception e) { }
	}
}
