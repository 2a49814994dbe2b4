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

	/**
	 * The splash ad failed to load.
	 * @param error the error
	 */
	public void onAdError(AdError error);

	/**
	 * The server returned no splash ad.
	 * @param response the response without an ad
	 */
	public void onNoAdReturned(AdResponse response);
}
