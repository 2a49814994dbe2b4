/*
 * Serves an AppNexus mediated banner with a Verve AdView. requestAd runs three gates in order (SDK
 * switched on, a non-empty partner keyword, SDK configured), and each failing gate reports
 * MEDIATED_SDK_UNAVAILABLE to the controller and returns null. Past the gates it builds the view,
 * matches the requested width and height to one Verve size, and requests an ad built from the
 * AppNexus extras. The controller and view are kept in fields so the later AdListener callbacks
 * can turn Verve results into controller calls. Those callbacks do nothing until requestAd has set
 * both fields.
 */
package com.garrotor.advert.mediation;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Keep;

import com.appnexus.opensdk.MediatedBannerAdView;
import com.appnexus.opensdk.MediatedBannerAdViewController;
import com.appnexus.opensdk.ResultCode;
import com.appnexus.opensdk.TargetingParameters;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.R;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.collector.MediationCollector;
import com.garrotor.advert.SdkStatusChecker;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

/**
 * <b>AppNexus specific:</b><br />
 * Banner call-back for mediation from AppNexus to Verve Ad SDK.
 * 
 */
@Keep
public class VWAppNexusCustomEventBanner_Android extends ExtrasValidator implements MediatedBannerAdView, AdListener, OnLeaveApplicationListener {

	private static final String	TAG	= "VWAppNexusCustomEventBanner_Android";
	/**
	 * Saved before any gate runs, so every failure path and the later callbacks report to the
	 * controller of the latest request.
	 */
	private MediatedBannerAdViewController	controller	= null;
	private AdView	adView;

	@Override
	public View requestAd(MediatedBannerAdViewController controller, Activity activity, String keyword, String adId, int width, int height,
			TargetingParameters parameters) {
		DeprecatedAdapterWarner.warnDeprecatedClass(activity, getClass());

		this.controller = controller;
		if (!VerveAdSDK.isOn(activity)) {
			VerveLog.error(activity.getString(R.string.error_mediation_sdkOff, TAG));
			if (this.controller != null) {
				this.controller.onAdFailed(ResultCode.MEDIATED_SDK_UNAVAILABLE);
			}
			return null;
		}
		
		// The extras come from the targeting parameters; the flag tells the validator whether
		// AppNexus supplied a non-empty keyword for this request.
		AppNexusExtras appNexusExtras = getAndValidateExtras(activity, TAG, !TextUtils.isEmpty(keyword), parameters);
		String key = getAndValidatePartnerKeyword(activity, TAG, keyword, appNexusExtras);
		if (TextUtils.isEmpty(key)) {
			VerveLog.error(activity.getString(R.string.error_mediation_partnerKeywordEmpty, TAG));
			if (this.controller != null) {
				this.controller.onAdFailed(ResultCode.MEDIATED_SDK_UNAVAILABLE);
			}
			return null;
		}
		
		if (SdkStatusChecker.isUnconfigured()) {
			VerveLog.error(activity.getString(R.string.error_mediation_request_attempted_in_background, TAG));
			if (this.controller != null) {
				this.controller.onAdFailed(ResultCode.MEDIATED_SDK_UNAVAILABLE);
			}
			return null;
		}
		
		VerveLog.info(activity.getString(R.string.info_mediation_partnerKeyword, TAG, key));
		
		// Created only after all gates pass; a non-null adView is what lets the listener callbacks
		// forward results later.
		adView = new AdView(activity);
		adView.setId(R.id.verve_appnexus_banner_ad_view);
		
		AdSize verveSize = null;
		// Only an exact width and height pair matches; a request that fits one dimension but not
		// the other leaves verveSize null.
		if ((width == AdSize.BANNER.getWidth() && height == AdSize.BANNER.getHeight())) {
			verveSize = AdSize.BANNER;
		}else if ((width == AdSize.TABLET_BANNER.getWidth() && height == AdSize.TABLET_BANNER.getHeight())) {
			verveSize = AdSize.TABLET_BANNER;
		}else if ((width == AdSize.MEDIUM_RECTANGLE.getWidth() && height == AdSize.MEDIUM_RECTANGLE.getHeight())) {
			verveSize = AdSize.MEDIUM_RECTANGLE;
			// The medium rectangle replaces the banner id set above, so the two formats get
			// different view ids.
			adView.setId(R.id.verve_appnexus_rect_ad_view);
		}

		// Recorded before the size check, so requests with unsupported sizes are collected too,
		// with the size written as "widthxheight".
		MediationCollector.getInstance().collectRequest(activity, VWAppNexusCustomEventBanner_Android.class.getSimpleName(), adId, keyword, width + "x" + height);
		
		adView.setAdKeyword(key);
		adView.setAdListener(this);
		adView.setOnLeaveAppListener(this);

		// An unmatched size sends INVALID_REQUEST rather than MEDIATED_SDK_UNAVAILABLE, and no ad
		// is requested.
		if (verveSize == null) {
			VerveLog.error(activity.getString(R.string.error_appNexus_sizeError, TAG, width, height));
			if (this.controller != null) {
				this.controller.onAdFailed(ResultCode.INVALID_REQUEST);
			}
		} else {
			adView.setAdSize(verveSize);
			// toAdRequest copies only the standard fields that are set, the location and the
			// custom parameters, and marks the request as mediated.
			adView.requestAd(appNexusExtras.toAdRequest());
		}
		return adView;
	}
	
	@Override
	public void destroy() {
	}
	
	@Override
	public void onDestroy() {
	}
	
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}
	
	@Override
	public void onAdLoaded(AdResponse response) {
		if(this.controller != null && adView != null){
			VerveLog.info(adView.getContext().getString(R.string.info_appNexus_adLoaded, TAG));
			this.controller.onAdLoaded();
		}
	}

	@Override
	public void onAdError(AdError error) {
		if (controller != null && adView != null) {
			VerveLog.error(adView.getContext().getString(R.string.error_appNexus_adError, TAG, String.valueOf(error)));
			// The Verve error is mapped to an AppNexus ResultCode, while an empty response becomes
			// UNABLE_TO_FILL in onNoAdReturned.
			controller.onAdFailed(AdUtils.toResultCode(error));
		}
	}

	@Override
	public void onNoAdReturned(AdResponse response) {
		if (controller != null && adView != null) {
			VerveLog.info(adView.getContext().getString(R.string.info_appNexus_noAdReturned, TAG));
			controller.onAdFailed(ResultCode.UNABLE_TO_FILL);
		}
	}

	@Override
	public void onAdPageFinished() {
		// Unused
	}

	@Override
	public void onLeaveApplication() {
		if (adView != null) {
			VerveLog.info(adView.getContext().getString(R.string.info_appNexus_applicationLeave, TAG));
		}
	}
}
