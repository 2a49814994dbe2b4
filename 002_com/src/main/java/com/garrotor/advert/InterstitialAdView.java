/*
 * Specializes AdView for interstitial ads: each constructor flags the view as interstitial and
 * turns off URL-loading override, and hardware acceleration is reported from API level 11 up. It
 * also records page completion and keeps the MRAID handler across showAd.
 */
package com.garrotor.advert;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.garrotor.advert.internal.MraidController;

/**
 * {@link AdView} used for interstitial ads
 */
class InterstitialAdView extends AdView {


	public InterstitialAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		isInterstitialAdView = true;
		overrideUrlLoading = false;
	}

	public InterstitialAdView(Context context) {
		super(context);
		isInterstitialAdView = true;
		overrideUrlLoading = false;
	}

	public InterstitialAdView(Context context, VerveAdApi api) {
		super(context, api);
		isInterstitialAdView = true;
		overrideUrlLoading = false;
	}

	private boolean pageFinished2 = false;

	@Override
	protected boolean detectHardwareAcceleration(Context context)
	{
		return Build.VERSION.SDK_INT >= 11;
	}

	public boolean registerLayoutListener()
	{
		// True only after adPageFinished has run at least once; it is never reset.
		return pageFinished2;
	}

	public FullscreenAdSize syncVisibility()
	{
		return fullscreenAdSize;
	}

	public void setFullscreenAdSize(FullscreenAdSize fullscreenAdSize) {
		this.fullscreenAdSize = fullscreenAdSize;
	}

	@Override
	protected void adPageFinished()
	{
		// Set before super so the flag is already true during anything the parent triggers.
		pageFinished2 = true;
		super.adPageFinished();
	}

	@Override
	protected void showAd(Ad ad)
	{
		// Read before super.showAd so the handler in place beforehand can be put back afterwards.
		MraidController.MraidHandler handler = null;
		if (mraidBridge != null) {
			handler = mraidBridge.getMraidHandler();
		}
		super.showAd(ad);
		// Restore the handler that was set before showing the ad
		if (mraidBridge != null && handler != null) {
			mraidBridge.setMraidHandler(handler);
		}
	}

}
