/*
 * Adapts the ad SDK's AdView to the Google Mobile Ads custom event banner interface.
 * requestBannerAd checks the host activity and the extras, picks a keyword, maps the requested
 * size to one of three SDK sizes, and builds an AdView with this object as its ad, click, MRAID
 * and leave-application listener before requesting an ad. SDK callbacks are passed on to the
 * stored CustomEventBannerListener, and MRAID state changes can also count as clicks. The host
 * activity, reached as a VerveAdHandler, sends its pause, resume and destroy events here. destroy
 * detaches all of this, and later callbacks then do nothing because their null checks fail.
 */
package com.garrotor.advert.mediation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garrotor.advert.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.garrotor.advert.Ad;
import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdView;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

/**
 * Implementation of the Google Mobile Ads SDK Custom Event Banner.
 * 
 */
public class VerveCustomEventBanner extends VerveEventBase implements CustomEventBanner, AdClickedListener, AdListener, MRAIDListener,
OnLeaveApplicationListener, VerveActivityListener {

	/**
	 * Lets only one click be reported per MRAID expansion: it is cleared when a state change
	 * reports a click and set again when the state returns to DEFAULT or LOADING.
	 */
	private boolean clickEnabled = true;
	private AdView adView;
	private CustomEventBannerListener listener;
	private VerveAdHandler adHandler;

	@Override
	public void requestBannerAd(Context context, CustomEventBannerListener listener, String serverParameter, AdSize adSize,
			MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
		// The Bundle needs this class loader to find the DFPExtras type when it unparcels the
		// value stored under EXTRAS_LABEL; the cast works because DFPExtras is passed to
		// validateExtras as a VerveExtras.
		customEventExtras.setClassLoader(DFPExtras.class.getClassLoader());
		DFPExtras extras = (DFPExtras) customEventExtras.getParcelable(VerveExtras.EXTRAS_LABEL);
		// Check if Activity implements VerveAdHandler and the extras are valid.
		try {
			validateActivity(context);
			validateExtras(extras);
		} catch (IllegalArgumentException e) {
			Log.e("Verve ads", e.getMessage());
			// Rethrown after logging, so a host without VerveAdHandler or with bad extras fails
			// the request call itself instead of reporting an ad failure.
			throw e;
		}

		if (extras == null) {
			return;
		}

		// Check if serverParameter is present, use Extras as a fallback.
		String partnerKeyword = serverParameter;
		// A null or empty server parameter falls back to the keyword taken from the extras.
		if (TextUtils.isEmpty(partnerKeyword)) {
			Logger.logInfo("VerveCustomEventBanner - Server parameter is empty, using partner keyword from DfpExtras.");
			partnerKeyword = Utils.getDfpPartnerKeyword(context, "VerveCustomEventBanner", extras);
		}

		// Find the suitable AdSize.
		com.garrotor.advert.AdSize result;
		// Sizes match on width and height only, so any AdSize with the same dimensions is
		// accepted; a 728x90 leaderboard becomes the SDK's TABLET_BANNER. Any other size reports
		// an internal error, and no AdView or listener is kept.
		if (isSameSize(adSize, AdSize.MEDIUM_RECTANGLE)) {
			result = com.garrotor.advert.AdSize.MEDIUM_RECTANGLE;
		} else if (isSameSize(adSize, AdSize.LEADERBOARD)) {
			result = com.garrotor.advert.AdSize.TABLET_BANNER;
		} else if (isSameSize(adSize, AdSize.BANNER)) {
			result = com.garrotor.advert.AdSize.BANNER;
		} else {
			Logger.logDebug("Google mediation: banner - not supported size " + adSize.toString());
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			return;
		}

		// Everything is ok, load the ad.
		this.listener = listener;
		// validateActivity has already required the context to implement VerveAdHandler;
		// registering here routes the activity's lifecycle calls to onPause, onResume and
		// onDestroy below.
		adHandler = (VerveAdHandler) context;
		adHandler.setVerveActivityListener(this);
		adView = new AdView(context);
		adView.setAdKeyword(partnerKeyword);
		adView.setAdSize(result);
		adView.setAdListener(this);
		adView.setAdClickedListener(this);
		adView.setMraidListener(this);
		adView.setOnLeaveAppListener(this);

		// The SDK request is built only from the extras; the keyword chosen above is set on the
		// view separately.
		adView.requestAd(extras.createAdRequest());
	}

	private boolean isSameSize(AdSize adSize1, AdSize adSize2) {
		return (adSize1.getWidth() == adSize2.getWidth() && adSize1.getHeight() == adSize2.getHeight());
	}

	/**
	 * The null check covers lifecycle calls that arrive before a load or after destroy.
	 */
	@Override
	public void onResume() {
		if (adView != null) {
			adView.onResume();
		}
	}

	@Override
	public void onDestroy() {
		destroy();
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.onPause();
		}
	}

	/**
	 * Cancels any pending request, detaches the ad listener and unregisters from the activity,
	 * then drops the Google listener so late callbacks are ignored.
	 */
	public void destroy() {
		Logger.logDebug("Google mediation: destroy banner");

		if (adView != null) {
			adView.cancelAdRequest();
			adView.setAdListener(null);
			adView = null;
		}
		if (adHandler != null) {
			adHandler.setVerveActivityListener(null);
			adHandler = null;
		}
		listener = null;
	}

	@Override
	public void onAdError(AdError error) {
		// Requiring adView as well drops results that arrive after destroy.
		if (listener != null && adView != null) {
			listener.onAdFailedToLoad(Utils.getDfpError(error));
		}
	}

	@Override
	public void onNoAdReturned(AdResponse response) {
		if (listener != null && adView != null) {
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		}
	}

	@Override
	public void onAdLoaded(AdResponse response) {
		if (listener != null && adView != null) {
			// The AdView itself is handed to Google as the banner view.
			listener.onAdLoaded(adView);
		}
	}

	@Override
	public void onAdPageFinished() {
	}

	@Override
	public boolean onAdClicked(Ad ad, Uri uri) {
		// Direct clicks use the same reporting path as MRAID-driven clicks.
		reportBannerClick();
		return false;
	}

	private void reportBannerClick() {
		if (listener != null) {
			Logger.logDebug("Google mediation: report banner click");
			listener.onAdClicked();
		}
	}

	@Override
	public void onStateChange(MRAIDState newState) {
		// Example: DEFAULT to EXPANDED reports one click and disables reporting; a further change
		// to RESIZED reports nothing; returning to DEFAULT enables reporting for the next
		// expansion.
		if (clickEnabled) {
			// Banner is clicked if MRAID state changes from DEFAULT or LOADING to another state.
			if (newState != MRAIDState.DEFAULT && newState != MRAIDState.LOADING) {
				reportBannerClick();
				clickEnabled = false;
			}
		} else {
			if (newState == MRAIDState.DEFAULT || newState == MRAIDState.LOADING) {
				clickEnabled = true;
			}
		}
	}

	@Override
	public void onClose(MRAIDState newState) {
		// Not needed
	}

	@Override
	public void onLeaveApplication() {
		if (listener != null) {
			Logger.logDebug("Google mediation: banner - onLeaveApplication()");
			listener.onAdLeftApplication();
		}
	}
}
