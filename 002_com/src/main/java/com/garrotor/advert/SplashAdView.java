package com.garrotor.advert;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An AdView flagged as a splash view by every constructor. It tracks whether an ad is ready for a
 * splash container.
 */
public class SplashAdView extends AdView {

	private boolean adReady = false;

	private SplashAdListener splashListener;

	public SplashAdView(Context context, AttributeSet attrs) {

		super(context, attrs);

		isSplashAdView = true;
	}

	public SplashAdView(Context context) {

		super(context);

		isSplashAdView = true;
	}

	public SplashAdView(Context context, VerveAdApi verveAdApi) {

		super(context, verveAdApi);

		isSplashAdView = true;
	}

	/**
	 * Returns a boolean flag that indicates whether a new ad is ready to be shown in a splash container
	 *
	 * @return TRUE - a new ad is ready, FALSE - no ad is ready.
	 */
	public boolean isAdReady() {

		return adReady;
	}

	/**
	 * Sets a listener to be notified when an ad is fetched or failed
	 * to be fetched.
	 *
	 * @param listener a listener to be notified about outgoing events of the AdView
	 */
	public void setSplashAdListener(SplashAdListener listener) {

		this.splashListener = listener;
	}

	/**
	 * Gets the object that controls how fullscreen images and video scale
	 *
	 * @return a controller for full screen images
	 */
	public FullscreenAdSize getSplashAdSize() {

		return fullscreenAdSize;
	}

	/**
	 * Sets the object that controls how fullscreen images and video scale
	 *
	 * @param splashAdSize The size scheme to assign to full screen ads.
	 */
	public void setSplashAdSize(FullscreenAdSize splashAdSize) {

		fullscreenAdSize = splashAdSize;
	}

	@Override
	protected void adFailed(AdError error) {

		// Cleared before the listener is told of the failure, so isAdReady() is false inside
		// onAdFailed.
		adReady = false;

		super.adFailed(error);

		if (splashListener != null)
			splashListener.onAdFailed();
	}

	@Override
	protected void adEmpty(AdResponse ad) {

		// An empty response is reported to the listener as a failure.
		adReady = false;

		super.adEmpty(ad);

		if (splashListener != null)
			splashListener.onAdFailed();
	}

	@Override
	protected void adPageFinished() {

		// Set before notifying, so isAdReady() is already true inside onAdReady.
		adReady = true;

		super.adPageFinished();

		if (splashListener != null)
			splashListener.onAdReady();
	}
}
