/*
 * Adapts the SDK's InterstitialAd to the Google Mobile Ads custom event interstitial interface.
 * requestInterstitialAd checks the extras, picks a keyword, chooses a tablet or phone format from
 * the device, and requests an ad with this object as its interstitial, MRAID and leave-application
 * listener. Load results are passed on to the stored listener. showInterstitial displays only a
 * ready ad, and onClose reports the close before destroying the ad, so each instance serves a
 * single display. Unlike the banner, the host activity is not checked.
 */
package com.garrotor.advert.mediation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garrotor.advert.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

/**
 * Implementation of the Google Mobile Ads SDK Custom Event Interstitial.
 * 
 */
public class VerveCustomEventInterstitial extends VerveEventBase implements CustomEventInterstitial, InterstitialAdListener,
		MRAIDListener, OnLeaveApplicationListener {

	/**
	 * Set by requestInterstitialAd and cleared by destroy, which onClose calls.
	 */
	private InterstitialAd interstitialAd;
	private CustomEventInterstitialListener listener;

	@Override
	public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter,
			MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
		// With a null bundle the method only logs and returns, so the listener receives neither a
		// load nor a failure.
		if (customEventExtras != null) {
			customEventExtras.setClassLoader(DFPExtras.class.getClassLoader());
			DFPExtras extras = (DFPExtras) customEventExtras.getParcelable(VerveExtras.EXTRAS_LABEL);
			// Check if the extras are valid.
			try {
				validateExtras(extras);
			} catch (IllegalArgumentException e) {
				Log.e("Verve ads", e.getMessage());
				// Rethrown after logging, so invalid extras fail the request call rather than
				// being reported as an ad failure.
				throw e;
			}

			if (extras == null) {
				return;
			}

			// Check if serverParameter is present, use Extras as a fallback.
			String partnerKeyword = serverParameter;
			// A null or empty server parameter falls back to the keyword taken from the extras.
			if (TextUtils.isEmpty(partnerKeyword)) {
				Logger.logInfo("VerveCustomEventInterstitial - Server parameter is empty, using partner keyword from DfpExtras.");
				partnerKeyword = Utils.getDfpPartnerKeyword(context, "VerveCustomEventInterstitial", extras);
			}

			// The fullscreen format follows the device type alone.
			FullscreenAdSize fullscreenAdSize = Utils.isTablet(context) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;
			
			// Everything is ok, load the ad.
			this.listener = listener;
			interstitialAd = new InterstitialAd(context);
			interstitialAd.setAdKeyword(partnerKeyword);
			interstitialAd.setInterstitialAdSize(fullscreenAdSize);
			interstitialAd.setInterstitialAdListener(this);
			interstitialAd.setMraidListener(this);
			interstitialAd.setOnLeaveAppListener(this);
			// The SDK request is built from the extras; the keyword is set on the ad separately.
			interstitialAd.requestAd(extras.createAdRequest());
		} else {
			Log.e("Verve ads", "Bundle is null!");
		}

	}

	@Override
	public void showInterstitial() {
		// If no ad is loaded or it is not ready, nothing is shown and onAdOpened is not reported.
		if (interstitialAd != null && interstitialAd.isAdReady()) {
			interstitialAd.display();
			if (listener != null) {
				Logger.logDebug("Google mediation: interstitial onPresentScreen()");
				listener.onAdOpened();
			}
		}
	}

	/**
	 * Releases the ad through cleanUp and drops the listener, so callbacks after this point do
	 * nothing.
	 */
	public void destroy() {
		Logger.logDebug("Google mediation: destroy interstitial ad");
		if (interstitialAd != null) {
			interstitialAd.cleanUp();
			interstitialAd = null;
		}
		listener = null;
	}

	@Override
	public void onDestroy() {
		destroy();
	}

	@Override
	public void onAdReady() {
		if (listener != null) {
			listener.onAdLoaded();
		}
	}

	@Override
	public void onAdFailed(AdError error) {
		if (listener != null) {
			listener.onAdFailedToLoad(Utils.getDfpError(error));
		}
	}

	@Override
	public void onNoAdReturned() {
		if (listener != null) {
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		}
	}

	/**
	 * Lifecycle calls are only logged; the interstitial keeps no state that depends on them.
	 */
	@Override
	public void onPause() {
		Logger.logDebug("Google mediation: interstitial onPause()");
	}

	@Override
	public void onResume() {
		Logger.logDebug("Google mediation: interstitial onResume()");
	}

	@Override
	public void onStateChange(MRAIDState newState) {
		// Not needed
	}

	@Override
	public void onClose(MRAIDState newState) {
		// The close is reported before destroy because destroy clears the listener.
		if (listener != null) {
			Logger.logDebug("Google mediation: interstitial onDismissScreen()");
			listener.onAdClosed();
		}
		destroy();
	}

	@Override
	public void onLeaveApplication() {
		if (listener != null) {
			Logger.logDebug("Google mediation: interstitial onLeaveApplication()");
			listener.onAdLeftApplication();
		}
	}
}
