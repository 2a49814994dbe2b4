/*
 * Declares what each platform-specific fullscreen video handler supplies: the show/hide pair
 * forwarded from the WebView, plus the add, remove, pause and controls calls the fullscreen
 * activity makes.
 */
package com.garrotor.advert.internal.webvideo;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Base methods for API specific implementations of {@link android.webkit.WebChromeClient}
 * 
 */
public interface VideoWebChromeClientProvider {
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);
	public void onHideCustomView();
	
	public boolean addFullscreenVideoView(FullscreenVideoActivity fullscreenActivity);
	public void removeFullscreenVideoView();
	public void pauseFullscreenVideoView();
	public void showFullscreenMediaControls();
}
