package com.garrotor.advert;

/**
 * Callback for the splash ads
 *
 */
public interface SplashAdListener {

	/**
	 * Called when a content for this AdView is loaded and successfully displayed on the screen.
	 */
	public void onAdReady();

	/**
	 * Indicates that the ad was not loaded properly. Whether it is a connection issue or a design
	 * issue, the ad will not be shown if onAdReady was not called.
	 */
	public void onAdFailed();
}
