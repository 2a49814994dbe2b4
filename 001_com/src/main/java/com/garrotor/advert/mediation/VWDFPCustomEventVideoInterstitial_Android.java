/*
 * Bridges Google Ad Manager's custom-event interstitial calls to the SDK's InterstitialVideoAd.
 * requestInterstitialAd checks that the SDK is on and that a partner keyword exists. It then
 * creates the video ad with this object as its listener, applies the audio and autoplay choices
 * from the extras, and requests a video built from those extras. SDK callbacks are forwarded to
 * the stored CustomEventInterstitialListener, and showInterstitial displays the ad once it is
 * ready. Closing or onDestroy runs destroy, which clears the listener first and then destroys the
 * video ad.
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
import com.garrotor.advert.InterstitialVideoAd;
import com.garrotor.advert.R;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.collector.EventCollector;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.vast.VideoAdRequest;

/**
 * Google Ad Manager custom event that mediates video interstitial ads from this SDK
 * into a publisher's app.
 *
 * The fully qualified class name to enter in Google Ad Manager is:
 *
 * <code>com.garrotor.advert.mediation.VWDFPCustomEventVideoInterstitial_Android</code>
 */
@Keep
public class VWDFPCustomEventVideoInterstitial_Android extends VerveDFPCustomEvent implements CustomEventInterstitial,
        InterstitialVideoAd.InterstitialVideoAdListener {

    // ================================================================================================================
    // Constants
    // ================================================================================================================

    /** LOG TAG */
    public static final String TAG = "VWDFPCustomEventVideoInterstitial_Android";

    // ================================================================================================================
    // Fields
    // ================================================================================================================

    /** The SDK video interstitial object */
    private InterstitialVideoAd interstitialVideoAd;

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

        // A null or empty keyword ends the request with an internal error before any video ad is
        // created.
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
        // Without a server parameter the event name is "N/A"; no size is logged for video.
        EventCollector.getInstance().logEvent(context, eventName, "N/A",
                VWDFPCustomEventVideoInterstitial_Android.class.getSimpleName(), "N/A");

        // Stored before the request so the callbacks below can forward its results.
        eventListener = customEventInterstitialListener;

        // Pass on the event listener
        interstitialVideoAd = new InterstitialVideoAd(context);
        // The listener is set before the request at the end of this method, so every result of
        // that request reaches this object.
        interstitialVideoAd.setInterstitialVideoAdListener(this);
        interstitialVideoAd.setAdKeyword(partnerKeyword);

        // set Audio on start
        if (ext.getAudioOnStart() != null) {
            // Applied only when the extras carry a value, so a missing setting leaves the SDK's
            // own default in place.
            interstitialVideoAd.setAllowAudioOnStart(ext.getAudioOnStart());
        }

        // set Video AutoPlay
        if (ext.getAllowVideoAutoPlay() != null) {
            // Same rule as audio: a null extra means no call and the SDK default holds.
            interstitialVideoAd.setAllowAutoPlay(ext.getAllowVideoAutoPlay());
        }

        // The video request is built from the extras, so the extras must have been read first.
        VideoAdRequest videoAdRequest = ext.createVideoRequest();
        interstitialVideoAd.requestAd(videoAdRequest);
    }

    @Override
    public void showInterstitial() {
        // A call before the ad is ready is ignored. onAdOpened is reported right after display returns.
        if (interstitialVideoAd != null && interstitialVideoAd.isAdReady()) {
            // onAdOpened is reported right after display returns, not on a separate SDK callback.
            interstitialVideoAd.display();

            if (eventListener != null)
                eventListener.onAdOpened();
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

        // Cleared first, so any callback after this point is dropped by the listener checks below.
        eventListener = null;

        if (interstitialVideoAd != null)
            interstitialVideoAd.destroy();
    }

    // ================================================================================================================
    // Listeners
    // ================================================================================================================

    @Override
    public void onAdFailed(int errCode) {
        // The log string needs the ad's context, but the failure is forwarded even when the ad or
        // its context is gone.
        if (eventListener != null) {
            if (interstitialVideoAd != null && interstitialVideoAd.getContext() != null) {
                VerveLog.info(interstitialVideoAd.getContext().getString(R.string.error_dfp_interstitialAdError, TAG,
                        "Error code: " + errCode));
            }
            // AdUtils.toFailureCode turns the SDK's integer error into the code passed to Ad
            // Manager.
            eventListener.onAdFailedToLoad(AdUtils.toFailureCode(errCode));
        }
    }

    @Override
    public void onVideoError() {
        if (eventListener != null) {
            if (interstitialVideoAd != null && interstitialVideoAd.getContext() != null) {
                VerveLog.info(interstitialVideoAd.getContext().getString(R.string.error_dfp_interstitialAdError, TAG,
                        "Error: video display error"));
            }
            // A video error is reported to Ad Manager as a load failure with the internal error
            // code.
            eventListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }

    @Override
    public void onNoAdReturned() {
        if (eventListener != null) {
            if (interstitialVideoAd != null && interstitialVideoAd.getContext() != null) {
                VerveLog.info(interstitialVideoAd.getContext().getString(R.string.info_dfp_interstitialNoAdReturned, TAG));
            }
            // An empty response is reported as a no-fill load failure.
            eventListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    @Override
    public void onAdClosed() {
        if (eventListener != null) {
            if (interstitialVideoAd != null && interstitialVideoAd.getContext() != null) {
                VerveLog.info(interstitialVideoAd.getContext().getString(R.string.info_dfp_interstitialAdClosed, TAG));
            }
            // The close is forwarded before destroy, because destroy clears eventListener.
            eventListener.onAdClosed();
        }

        // Destroys the video after every close, so each shown ad needs a new request.
        destroy();
    }

    @Override
    public void onAdReady() {
        if (eventListener != null) {
            if (interstitialVideoAd != null && interstitialVideoAd.getContext() != null) {
                VerveLog.info(interstitialVideoAd.getContext().getString(R.string.info_dfp_interstitialAdLoaded, TAG));
            }
            // Ad Manager learns that the video is loaded here, and only after this does
            // showInterstitial find the ad ready.
            eventListener.onAdLoaded();
        }
    }

    @Override
    public void onLeaveApplication() {
        if (eventListener != null) {
            if (interstitialVideoAd != null && interstitialVideoAd.getContext() != null) {
                VerveLog.info(interstitialVideoAd.getContext().getString(R.string.info_dfp_interstitialAdApplicationLeave, TAG));
            }
            eventListener.onAdLeftApplication();
        }
    }
}
