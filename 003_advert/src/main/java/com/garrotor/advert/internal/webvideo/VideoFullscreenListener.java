/*
 * Callbacks for a chrome client entering or leaving fullscreen video.
 */
package com.garrotor.advert.internal.webvideo;

public interface VideoFullscreenListener {
	void onFullscreenOpened();
	void onFullscreenClosed();
}
