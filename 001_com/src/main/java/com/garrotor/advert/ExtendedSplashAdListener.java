package com.garrotor.advert;

/**
 * Extended SplashAdListener, which defines AdTracking listeners
 */
public interface ExtendedSplashAdListener extends SplashAdListener {
	/**
	 * Set an instance of AdTrackListener
	 * @param adTrackListener AdTrackListener instance
	 */
	public void setAdTrackListener(AdTrackListener adTrackListener);
}
