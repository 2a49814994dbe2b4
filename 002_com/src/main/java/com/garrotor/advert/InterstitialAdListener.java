package com.garrotor.advert;

/**
 * A callback listener to notify outer classes about the states of the interstitial ad objects.
 *
 */
public interface InterstitialAdListener {

	/**
	 * The notification is sent when a new interstitial ad is ready to be shown.
	 */
	public void onAdReady();

	/**
	 * The notification is sent when an interstitial ad failed to load.
	 */
	public void onAdFailed(AdError adError);

	/**
	 * The notification is sent when the server returned no interstitial ad.
	 */
	public void onNoAdReturned();

	/**
	 * The notification is sent when the displayed interstitial ad was closed.
	 */
	public void onAdClosed();
}
