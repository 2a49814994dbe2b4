/*
 * Bridges Google Ad Manager's custom-event interstitial calls to the SDK's InterstitialAd.
 * requestInterstitialAd checks that the SDK is on and that a partner keyword exists, picks the
 * phone or tablet size, then creates the ad with this object as its listener and requests it. SDK
 * callbacks are forwarded to the stored CustomEventInterstitialListener. showInterstitial displays
 * the ad only once it reports ready. Closing the ad or onDestroy runs destroy, which cleans up the
 * ad and clears the listener so later calls do nothing.
 */
package com.garrotor.advert.mediation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.R;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.collector.EventCollector;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.Utils;

/**
 * Google Ad Manager custom event that mediates interstitial ads from this SDK
 * into a publisher's app.
 *
 * The fully qualified class name to enter in Google Ad Manager is:
 *
 * <code>com.garrotor.advert.mediation.VWDFPCustomEventInterstitial_Android</code>
 */

@Keep
public class VWDFPCustomEventInterstitial_Android extends VerveDFPCustomEvent implements CustomEventInterstitial,
        InterstitialAdListener, OnLeaveApplicationListener {

    // ================================================================================================================
    // Constants
    // ================================================================================================================

    /** LOG TAG */
    public static final String TAG = "VWDFPCustomEventInterstitial_Android";

    // ================================================================================================================
    // Fields
    // ================================================================================================================

    /** The SDK interstitial object */
    private InterstitialAd interstitialAd;

    /** Listener to intercept AdMob actions */
    private CustomEventInterstitialListener eventListener;

    // ================================================================================================================
    // Public methods
    // ================================================================================================================

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener customEventInterstitialListener,
                                      String parameter, MediationAdRequest mediationAdRequest, Bundle bundle) {

        // Runs before every check, so the warning is issued even when the request fails right
        // after.
        DeprecatedAdapterWarner.warnDeprecatedClass(context, getClass());

        // used to check if SDK is on
        if (!VerveAdSDK.isOn(context)) {
            // The failure goes straight to the caller's listener, since eventListener is not
            // stored yet.
            VerveLog.error(context.getString(R.string.error_mediation_sdkOff, TAG));

            if (customEventInterstitialListener != null)
                customEventInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);

            return;
        }

        // The third argument tells the extras check whether a non-empty server parameter came with
        // the request.
        DFPExtras ext = getAndValidateExtras(context, TAG, !TextUtils.isEmpty(parameter), bundle);
        String partnerKeyword = getAndValidatePartnerKeyword(context, TAG, parameter, ext);

        // A null or empty keyword ends the request with an internal error before any ad object
        // exists.
        if (TextUtils.isEmpty(partnerKeyword)) {
            VerveLog.error(context.getString(R.string.error_mediation_partnerKeywordEmpty, TAG));

            if (customEventInterstitialListener != null)
                customEventInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);

            return;
        } else {
            VerveLog.info(context.getString(R.string.info_mediation_partnerKeyword, TAG, partnerKeyword));
        }

        // intercept event fired
        String eventName = !TextUtils.isEmpty(parameter) ? parameter : "N/A";
        // Without a server parameter the event name is "N/A"; the size field is "N/A" because the
        // size depends on the device and is chosen just below.
        EventCollector.getInstance().logEvent(context, eventName, "N/A",
                VWDFPCustomEventInterstitial_Android.class.getSimpleName(), "N/A");

        // Automatically set the phone/tablet size
        FullscreenAdSize adSize = AdUtils.isTablet(context) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;
        // Stored before the request starts, so the callbacks below can forward its results.
        eventListener = customEventInterstitialListener;

        // Pass on the event listener
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdKeyword(partnerKeyword);
        interstitialAd.setInterstitialAdSize(adSize);
        // This instance is both the ad listener and the leave-application listener, so every SDK
        // event comes back here.
        interstitialAd.setInterstitialAdListener(this);
        interstitialAd.setOnLeaveAppListener(this);

        // The result arrives through onAdReady, onAdFailed or onNoAdReturned.
        interstitialAd.requestAd(ext.createAdRequest());
    }

    @Override
    public void showInterstitial() {
        // A call before the ad is ready or after destroy does nothing and reports nothing.
        if (interstitialAd != null && interstitialAd.isAdReady()) {
            interstitialAd.display();

            if (eventListener != null) {
                if (interstitialAd.getContext() != null) {
                    VerveLog.info(interstitialAd.getContext().getString(R.string.info_dfp_interstitialAdShow, TAG));
                }
                // onAdOpened is reported right after display returns, not on a separate SDK
                // callback.
                eventListener.onAdOpened();
            }
        }
    }

    @Override
    public void onDestroy() {
        destroy();
    }

    @Override
    public void onPause() {
        VerveLog.debug(TAG + ": interstitial onPauseInternal()");
    }

    @Override
    public void onResume() {
        VerveLog.debug(TAG + ": interstitial onResumeInternal()");
    }

    /**
     * Destroy the interstitial ad
     */
    public void destroy() {
        VerveLog.debug(TAG + ": destroy interstitial ad");

        // Setting the field to null makes a second call harmless and makes showInterstitial ignore
        // later calls.
        if (interstitialAd != null) {
            interstitialAd.cleanUp();
            interstitialAd = null;
        }

        // Every forwarding callback checks this field, so events after destroy are dropped.
        eventListener = null;
    }

    // ================================================================================================================
    // Listeners
    // ================================================================================================================

    @Override
    public void onAdReady() {
        if (eventListener != null) {
            // The log string needs the ad's context, but the load is reported even when the ad or
            // its context is gone.
            if (interstitialAd != null && interstitialAd.getContext() != null) {
                VerveLog.info(interstitialAd.getContext().getString(R.string.info_dfp_interstitialAdLoaded, TAG));
            }
            eventListener.onAdLoaded();
        }
    }

    @Override
    public void onAdFailed(AdError adError) {
        if (eventListener != null) {
            if (interstitialAd != null && interstitialAd.getContext() != null) {
                VerveLog.info(interstitialAd.getContext().getString(R.string.error_dfp_interstitialAdError, TAG,
                        String.valueOf(adError)));
            }
            // Utils.getDfpError turns the SDK error into the AdRequest code passed to Ad Manager.
            eventListener.onAdFailedToLoad(Utils.getDfpError(adError));
        }
    }

    @Override
    public void onNoAdReturned() {
        if (eventListener != null) {
            if (interstitialAd != null && interstitialAd.getContext() != null) {
                VerveLog.info(interstitialAd.getContext().getString(R.string.info_dfp_interstitialNoAdReturned, TAG));
            }
            // An empty response is reported as a no-fill load failure.
            eventListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    @Override
    public void onAdClosed() {
        if (eventListener != null) {
            if (interstitialAd != null && interstitialAd.getContext() != null) {
                VerveLog.info(interstitialAd.getContext().getString(R.string.info_dfp_interstitialAdClosed, TAG));
            }
            // The close is forwarded before destroy, because destroy clears eventListener.
            eventListener.onAdClosed();
        }

        // Tears the ad down after every close, so each shown interstitial needs a new request.
        destroy();
    }

    @Override
    public void onLeaveApplication() {
        if (eventListener != null) {
            if (interstitialAd != null && interstitialAd.getContext() != null) {
                VerveLog.info(interstitialAd.getContext().getString(R.string.info_dfp_interstitialAdApplicationLeave, TAG));
            }

            eventListener.onAdLeftApplication();
        }
    }
}
