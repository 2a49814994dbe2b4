/*
 * Serves an AppNexus mediated interstitial with a Verve InterstitialAd. requestAd passes the same
 * three gates as the banner adapter, reporting MEDIATED_SDK_UNAVAILABLE to the controller and
 * stopping at the first failure. It then sizes the ad for phone or tablet and requests it using
 * the AppNexus extras. AppNexus then checks isReady and calls show, while the Verve listener
 * callbacks forward load, failure, no-fill and close to the controller. destroy releases the ad
 * and clears the controller, after which the forwarding callbacks do nothing.
 */
package com.garrotor.advert.mediation;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.appnexus.opensdk.MediatedInterstitialAdView;
import com.appnexus.opensdk.MediatedInterstitialAdViewController;
import com.appnexus.opensdk.ResultCode;
import com.appnexus.opensdk.TargetingParameters;
import com.garrotor.advert.AdError;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.R;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.collector.MediationCollector;
import com.garrotor.advert.SdkStatusChecker;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

/**
 * <b>AppNexus specific:</b><br />
 * Interstitial call-back for mediation from AppNexus to Verve Ad SDK.
 * 
 */
@Keep
public class VWAppNexusCustomEventInterstitial_Android extends ExtrasValidator implements MediatedInterstitialAdView, InterstitialAdListener, MRAIDListener, OnLeaveApplicationListener {

	private static final String	TAG	= "VWAppNexusCustomEventInterstitial_Android";
	/**
	 * Cleared by destroy; every callback that reports to AppNexus checks it first, so results that
	 * arrive after destroy are dropped.
	 */
	private MediatedInterstitialAdViewController	controller	= null;
	private InterstitialAd	interstitialAd;

	@Override
	public void requestAd(MediatedInterstitialAdViewController controller, Activity activity, String keyword, String adId, TargetingParameters parameters) {
		DeprecatedAdapterWarner.warnDeprecatedClass(activity, getClass());

		this.controller = controller;
		if (!VerveAdSDK.isOn(activity)) {
			VerveLog.error(activity.getString(R.string.error_mediation_sdkOff, TAG));
			if (this.controller != null) {
				this.controller.onAdFailed(ResultCode.MEDIATED_SDK_UNAVAILABLE);
			}
			return;
		}
		
		// The extras are built from the targeting parameters; the flag records whether AppNexus
		// passed a non-empty keyword.
		AppNexusExtras appNexusExtras = getAndValidateExtras(activity, TAG, !TextUtils.isEmpty(keyword), parameters);
		String key = getAndValidatePartnerKeyword(activity, TAG, keyword, appNexusExtras);
		if (TextUtils.isEmpty(key)) {
			VerveLog.error(activity.getString(R.string.error_mediation_partnerKeywordEmpty, TAG));
			if (this.controller != null) {
				this.controller.onAdFailed(ResultCode.MEDIATED_SDK_UNAVAILABLE);
			}
			return;
		}

		if (SdkStatusChecker.isUnconfigured()) {
			VerveLog.error(activity.getString(R.string.error_mediation_request_attempted_in_background, TAG));
			if (this.controller != null) {
				this.controller.onAdFailed(ResultCode.MEDIATED_SDK_UNAVAILABLE);
			}
			return;
		}
		
		VerveLog.info(activity.getString(R.string.info_mediation_partnerKeyword, TAG, key));
	
		MediationCollector.getInstance().collectRequest(activity, VWAppNexusCustomEventInterstitial_Android.class.getSimpleName(), adId, keyword, "N/A");
		
		// Unlike the banner adapter, this accepts any request: the size depends only on whether
		// the device is a tablet, never on a requested dimension.
		FullscreenAdSize verveSize = AdUtils.isTablet(activity) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;
		interstitialAd = new InterstitialAd(activity);
		interstitialAd.setAdKeyword(key);
		interstitialAd.setInterstitialAdSize(verveSize);
		interstitialAd.setInterstitialAdListener(this);
		interstitialAd.setMraidListener(this);
		interstitialAd.setOnLeaveAppListener(this);
		// requestAd returns without a result; the outcome arrives later through onAdReady,
		// onAdFailed or onNoAdReturned.
		interstitialAd.requestAd(appNexusExtras.toAdRequest());
	}
	
	@Override
	public void show() {
		// Displays only a loaded ad; calling show before onAdReady or after destroy does nothing.
		if (interstitialAd != null && interstitialAd.isAdReady()) {
			interstitialAd.display();
			
			if (interstitialAd.getContext() != null) {
				VerveLog.info(interstitialAd.getContext().getString(R.string.info_dfp_interstitialAdShow, TAG));
			}
		}
	}
	
	@Override
	public boolean isReady() {
		return interstitialAd != null && interstitialAd.isAdReady();
	}
	
	@Override
	public void onDestroy() {
		// Both lifecycle hooks end in the same teardown.
		destroy();
	}
	
	@Override
	public void destroy() {
		VerveLog.debug(TAG + ": destroy interstitial ad");
		if (interstitialAd != null) {
			// Setting the field to null after cleanUp makes isReady return false and show do
			// nothing from then on.
			interstitialAd.cleanUp();
			interstitialAd = null;
		}
		controller = null;
	}

	@Override
	public void onPause() {
		VerveLog.debug(TAG + ": interstitial onPause()");
	}

	@Override
	public void onResume() {
		VerveLog.debug(TAG + ": interstitial onResume()");
	}
	
	@Override
	public void onAdReady() {
		if (controller != null) {
			// The log line needs a Context from the ad, but the controller is still told even if
			// the ad is gone.
			if (interstitialAd != null && interstitialAd.getContext() != null) {
				VerveLog.info(interstitialAd.getContext().getString(R.string.info_dfp_interstitialAdLoaded, TAG));
			}
			controller.onAdLoaded();
		}
	}

	@Override
	public void onAdFailed(AdError error) {
		if (controller != null) {
			if (interstitialAd != null && interstitialAd.getContext() != null) {
				VerveLog.error(interstitialAd.getContext().getString(R.string.error_appNexus_interstitialAdError, TAG, String.valueOf(error)));
			}
			// Verve errors are mapped with AdUtils.toResultCode; an empty response instead becomes
			// UNABLE_TO_FILL in onNoAdReturned.
			controller.onAdFailed(AdUtils.toResultCode(error));
		}
	}

	@Override
	public void onNoAdReturned() {
		if (controller != null) {
			if (interstitialAd != null && interstitialAd.getContext() != null) {
				VerveLog.info(interstitialAd.getContext().getString(R.string.info_appNexus_interstitialNoAdReturned, TAG));
			}
			controller.onAdFailed(ResultCode.UNABLE_TO_FILL);
		}
	}

	@Override
	public void onAdClosed() {
		// Logging here does not depend on the controller; only the collapse notice needs it.
		if (interstitialAd != null && interstitialAd.getContext() != null) {
			VerveLog.info(interstitialAd.getContext().getString(R.string.info_appNexus_interstitialAdClosed, TAG));
		}
		if (controller != null) {
			controller.onAdCollapsed();
		}
	}

	@Override
	public void onStateChange(MRAIDState state) {
		// Unused
	}

	@Override
	public void onClose(MRAIDState newState) {
		// Unused
	}

	/**
	 * Leaving the app is only logged and is not reported to the controller.
	 */
	@Override
	public void onLeaveApplication() {
		if (interstitialAd != null && interstitialAd.getContext() != null) {
			VerveLog.info(interstitialAd.getContext().getString(R.string.info_appNexus_interstitialAdApplicationLeave, TAG));
		}
	}
}
