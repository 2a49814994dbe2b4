/*
 * Bridges Google Ad Manager's custom-event banner calls to the SDK's AdView. requestBannerAd
 * checks that the SDK is on and validates the context, the extras and the partner keyword. It then
 * maps the requested size onto one of three SDK sizes, builds an AdView, registers this object as
 * its ad, click, MRAID and leave-application listener, and starts the request. The SDK answers
 * through the listener methods, which forward load, failure, click and leave events to the stored
 * CustomEventBannerListener. destroy, also reached through onDestroy, cancels the request and
 * drops the view and the listener, after which those callbacks do nothing.
 */
package com.garrotor.advert.mediation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.android.gms.ads.AdRequest;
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
import com.garrotor.advert.R;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.collector.EventCollector;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.Utils;

/**
 * Google Ad Manager custom event that mediates banner ads from this SDK
 * into a publisher's app.
 *
 * The fully qualified class name to enter in Google Ad Manager is:
 *
 * <code>com.garrotor.advert.mediation.VWDFPCustomEventBanner_Android</code>
 */
@Keep
public class VWDFPCustomEventBanner_Android extends VerveDFPCustomEvent implements CustomEventBanner,
        AdClickedListener, AdListener, MRAIDListener, OnLeaveApplicationListener  {

    // ================================================================================================================
    // Constants
    // ================================================================================================================

    /** LOG TAG */
    public static final String TAG = "VWDFPCustomEventBanner_Android";

    // ================================================================================================================
    // Fields
    // ================================================================================================================

    /** The SDK banner view */
    private AdView adView;

    /** The event listener for AdMob */
    private CustomEventBannerListener eventListener;

    /** TRUE if this is a default MRAID state */
    private boolean defaultMraidState = true;

    // ================================================================================================================
    // Public methods
    // ================================================================================================================

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener, String parameter, AdSize adSize,
                                MediationAdRequest mediationAdRequest, Bundle bundle) {

        // Runs before every check, so the warning is issued even for requests that fail right
        // after.
        DeprecatedAdapterWarner.warnDeprecatedClass(context, getClass());

        // When the SDK is off, the request fails with an internal error before any view is built
        // or any listener is stored.
        if (!VerveAdSDK.isOn(context)) {
            VerveLog.error(context.getString(R.string.error_mediation_sdkOff, TAG));

            if (listener != null)
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);

            return;
        }

        try {
            validateActivity(context);
        } catch (IllegalArgumentException e) {
            // A failed activity check is only logged here; the request is aborted only when
            // AdUtils.isClassAvailable reports true for "PublisherAdView", and otherwise loading
            // goes on.
            VerveLog.error(TAG + ": " + e.getMessage());
            if (AdUtils.isClassAvailable(context, "PublisherAdView")) {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                }
                return;
            }
        }

        // The third argument tells the extras check whether a non-empty server parameter came with
        // the request.
        DFPExtras ext = getAndValidateExtras(context, TAG, !TextUtils.isEmpty(parameter), bundle);
        // The keyword is taken from the server parameter and the extras just read.
        String partnerKeyword = getAndValidatePartnerKeyword(context, TAG, parameter, ext);

        // A null or empty keyword ends the request with an internal error, so no AdView is ever
        // created for it.
        if (TextUtils.isEmpty(partnerKeyword)) {
            VerveLog.error(context.getString(R.string.error_mediation_partnerKeywordEmpty, TAG));

            if (listener != null)
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);

            return;
        } else {
            VerveLog.info(context.getString(R.string.info_mediation_partnerKeyword, TAG, partnerKeyword));
        }

        adView = new AdView(context);
        adView.setId(R.id.verve_dfp_banner_ad_view);

        // BANNER is the starting value, so a requested size that matches none of the three checks
        // below still loads as BANNER.
        com.garrotor.advert.AdSize finalAdSize = com.garrotor.advert.AdSize.BANNER;

        // Sizes match only when both width and height are equal to the SDK size's; a size with the
        // same width but a different height falls through.
        if (adSize.getWidth() == com.garrotor.advert.AdSize.BANNER.getWidth() && adSize.getHeight() ==
                com.garrotor.advert.AdSize.BANNER.getHeight()) {
            finalAdSize = com.garrotor.advert.AdSize.BANNER;
        } else if (adSize.getWidth() == com.garrotor.advert.AdSize.TABLET_BANNER.getWidth() && adSize.getHeight() ==
                com.garrotor.advert.AdSize.TABLET_BANNER.getHeight()) {
            finalAdSize = com.garrotor.advert.AdSize.TABLET_BANNER;
        } else if (adSize.getWidth() == com.garrotor.advert.AdSize.MEDIUM_RECTANGLE.getWidth() &&
                adSize.getHeight() == com.garrotor.advert.AdSize.MEDIUM_RECTANGLE.getHeight()) {
            finalAdSize = com.garrotor.advert.AdSize.MEDIUM_RECTANGLE;
            // Only the medium rectangle gets a different view id; the other sizes keep the banner
            // id set just after the view is created.
            adView.setId(R.id.verve_dfp_rect_ad_view);
        }

        // intercept event fired
        String eventName = !TextUtils.isEmpty(parameter) ? parameter : "N/A";
        // The size is logged as width "x" height, so a 320 by 50 request is recorded as "320x50";
        // without a server parameter the event name is "N/A".
        EventCollector.getInstance().logEvent(context, eventName, "N/A",
                VWDFPCustomEventBanner_Android.class.getSimpleName(), adSize.getWidth() + "x" + adSize.getHeight());

        // Stored only after the early exits, which report failures straight to the caller's
        // listener instead.
        this.eventListener = listener;

        adView.setAdKeyword(partnerKeyword);
        // This instance takes every listener role, so all results are routed through the methods
        // below to eventListener.
        adView.setAdListener(this);
        adView.setAdClickedListener(this);
        adView.setMraidListener(this);
        adView.setOnLeaveAppListener(this);

        if (finalAdSize == null) {
            VerveLog.error(context.getString(R.string.error_dfp_sizeError, TAG, adSize.toString(), adSize.getWidth(), adSize.getHeight()));

            if (listener != null)
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);

            return;
        }

        adView.setAdSize(finalAdSize);
        // The outcome comes back through onAdLoaded, onNoAdReturned or onAdError.
        adView.requestAd(ext.createAdRequest());
    }

    @Override
    public void onDestroy() {
        destroy();
    }

    @Override
    public void onPause() {/* Not necessary */}

    @Override
    public void onResume() {/* Not necessary */}

    /**
     * Destroy the banner ad
     */
    public void destroy() {
        // Clears the ad listener so load results that arrive later are not forwarded; a null
        // adView makes repeated calls harmless.
        if (adView != null) {
            adView.cancelAdRequest();
            adView.setAdListener(null);
            adView = null;
        }

        eventListener = null;
    }

    // ================================================================================================================
    // Listeners
    // ================================================================================================================

    @Override
    public void onAdError(AdError adError) {
        // Both fields must still be set: the listener to report to, and the view whose context
        // supplies the log string.
        if (eventListener != null && adView != null) {
            VerveLog.error(adView.getContext().getString(R.string.error_dfp_adError, TAG, String.valueOf(adError)));
            // Utils.getDfpError turns the SDK error into the AdRequest error code passed to Ad
            // Manager.
            eventListener.onAdFailedToLoad(Utils.getDfpError(adError));
        }
    }

    @Override
    public void onNoAdReturned(AdResponse adResponse) {
        if (eventListener != null && adView != null) {
            VerveLog.info(adView.getContext().getString(R.string.info_dfp_noAdReturned, TAG));
            eventListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    @Override
    public void onAdLoaded(AdResponse adResponse) {
        if (eventListener != null && adView != null) {
            VerveLog.info(adView.getContext().getString(R.string.info_dfp_adLoaded, TAG));
            // The loaded AdView itself is handed to Ad Manager as the banner to place.
            eventListener.onAdLoaded(adView);
        }
    }

    @Override
    public void onAdPageFinished() {/* Not necessary */}

    @Override
    public boolean onAdClicked(Ad ad, Uri uri) {
        reportClick();
        return false;
    }

    private void reportClick() {
        // Checks only the listener, so clicks after destroy are dropped.
        if (eventListener != null) {
            VerveLog.info(TAG + ": report banner click");
            eventListener.onAdClicked();
        }
    }

    @Override
    public void onStateChange(MRAIDState mraidState) {
        // Reports one click when the ad first leaves DEFAULT or LOADING; for example DEFAULT, then
        // another state, then a third reports a single click, and only a return to DEFAULT or
        // LOADING re-arms the flag for the next click.
        if (defaultMraidState && mraidState != MRAIDState.DEFAULT && mraidState != MRAIDState.LOADING) {
            reportClick();
            defaultMraidState = false;
        } else if (!defaultMraidState && (mraidState == MRAIDState.DEFAULT || mraidState == MRAIDState.LOADING)) {
            defaultMraidState = true;
        }
    }

    @Override
    public void onClose(MRAIDState mraidState) {/* Not necessary */}

    @Override
    public void onLeaveApplication() {
        if (eventListener != null) {
            // The leave event is forwarded even without a view; the view is needed only for the
            // log message's context.
            if (adView != null) {
                VerveLog.info(adView.getContext().getString(R.string.info_dfp_applicationLeave, TAG));
            }
            eventListener.onAdLeftApplication();
        }
    }
}
