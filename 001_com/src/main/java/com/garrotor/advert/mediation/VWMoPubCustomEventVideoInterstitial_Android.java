package com.garrotor.advert.mediation;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.garrotor.advert.InterstitialVideoAd;
import com.garrotor.advert.R;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.collector.EventCollector;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.vast.VideoAdRequest;

import java.util.Map;

/**
 * Custom event for MoPub, used to show interstitial video ads
 */
@Keep
public class VWMoPubCustomEventVideoInterstitial_Android extends CustomEventInterstitial implements InterstitialVideoAd.InterstitialVideoAdListener {
    private static final String TAG = "VWMoPubCustomEventVideoInterstitial_Android";

    // listener used to communicate with MoPub
    private CustomEventInterstitialListener eventListener;
    // interstitial video ad
    private InterstitialVideoAd interstitialVideoAd;

    /**
     * Entry point from MoPub to the Verve SDK
     *
     * @param context                            activity used for current ad request
     * @param customEventInterstitialListener    listener for communication back to MoPub
     * @param localExtras                        local extras passed by MoPub
     * @param serverExtras                       extra parameters configured in the MoPub backend
     */
    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        DeprecatedAdapterWarner.warnDeprecatedClass(context, getClass());

        // Verve SDK has been turned off. Abort and notify MoPub
        if (!VerveAdSDK.isOn(context)) {
            VerveLog.error(context.getString(R.string.error_mediation_sdkOff, TAG));

            if (customEventInterstitialListener != null)
                customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);

            return;
        }

        // Server extras are missing. Abort and notify MoPub
        if (serverExtras == null) {
            VerveLog.error(context.getString(R.string.error_moPub_serverExtrasNull, TAG));

            if (customEventInterstitialListener != null)
                customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);

            return;
        }

        // normalize server extras
        serverExtras = AdUtils.normalizeKeys(serverExtras);

        // Retrieve local extras for setting targeting parameters
        VerveExtras extras = AdUtils.getVerveExtras(context, TAG, localExtras);

        // Retrieve partner keyword using all available sources
        String partnerKeyword = AdUtils.getMoPubKeyword(context, TAG, serverExtras, extras);
        if (TextUtils.isEmpty(partnerKeyword)) {
            VerveLog.error(context.getString(R.string.error_mediation_partnerKeywordEmpty, TAG));
        }

        VerveLog.info(context.getString(R.string.info_mediation_partnerKeyword, TAG, partnerKeyword));

        // we can't make the request without a partnerKeyword
        if (TextUtils.isEmpty(partnerKeyword)) {
            if (customEventInterstitialListener != null)
                customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);

            return;
        }

        // record the mediation event
        EventCollector.getInstance().recordEvent(context, VWMoPubCustomEventVideoInterstitial_Android.class.getSimpleName(), serverExtras, "N/A");

        // memorize the listener from MoPub
        eventListener = customEventInterstitialListener;

        // create the interstitial
        interstitialVideoAd = new InterstitialVideoAd(context);
        interstitialVideoAd.setInterstitialVideoAdListener(this);
        interstitialVideoAd.setAdKeyword(partnerKeyword);

        // Playback options are applied only when the extras set them. A null value leaves the
        // video ad's own defaults.
        if (extras.getAudioOnStart() != null) {
            interstitialVideoAd.setAllowAudioOnStart(extras.getAudioOnStart());
        }

        if (extras.getAllowVideoAutoPlay() != null) {
            interstitialVideoAd.setAllowAutoPlay(extras.getAllowVideoAutoPlay());
        }

        // The video path builds a VideoAdRequest from the extras, not the plain ad request used by
        // the other adapters.
        VideoAdRequest request = extras.createVideoRequest();
        interstitialVideoAd.requestAd(request);
    }

    /**
     * Shows the interstitial ad
     */
    @Override
    protected void showInterstitial() {
        // A show call before the ad is ready does nothing and reports nothing to MoPub.
        if (interstitialVideoAd != null && interstitialVideoAd.isAdReady()) {
            if (interstitialVideoAd.getContext() != null) {
                VerveLog.info(interstitialVideoAd.getContext().getString(R.string.info_moPub_interstitialAdShow, TAG));
            }

            interstitialVideoAd.display();

            if (eventListener != null) {
                // Shown is reported as soon as display() returns, not from a callback of the ad.
                eventListener.onInterstitialShown();
            }
        }
    }

    /**
     * Called as a cleanup method by MoPub
     */
    @Override
    protected void onInvalidate() {
        // Only MoPub's listener is dropped here, so later callbacks are ignored. The video ad
        // itself is released only by destroy(), which onAdClosed calls.
        eventListener = null;
    }

    /**
     * Called when the ad is ready to be shown
     */
    @Override
    public void onAdReady() {
        if (eventListener != null) {
            if (interstitialVideoAd != null && interstitialVideoAd.getContext() != null) {
                VerveLog.info(interstitialVideoAd.getContext().getString(R.string.info_moPub_interstitialAdLoaded, TAG));
            }

            eventListener.onInterstitialLoaded();
        }
    }

    @Override
    public void onAdFailed(int errorCode) {
        if (eventListener != null) {
            if (interstitialVideoAd != null && interstitialVideoAd.getContext() != null) {
                // The integer code is only logged as text. Every failure code maps to
                // NETWORK_INVALID_STATE.
                VerveLog.error(interstitialVideoAd.getContext().getString(R.string.error_moPub_interstitialAdError, TAG, "Error code: " + errorCode));
            }

            eventListener.onInterstitialFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
        }
    }

    @Override
    public void onVideoError() {
        if (eventListener != null) {
            if (interstitialVideoAd != null && interstitialVideoAd.getContext() != null) {
                // A playback error is logged with the no-ad message but reported as
                // NETWORK_INVALID_STATE. An empty response below reports NETWORK_NO_FILL instead.
                VerveLog.info(interstitialVideoAd.getContext().getString(R.string.info_moPub_interstitialNoAdReturned, TAG));
            }

            eventListener.onInterstitialFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
        }
    }

    /**
     * Called when no ads are available
     */
    @Override
    public void onNoAdReturned() {
        if (eventListener != null) {
            if (interstitialVideoAd != null && interstitialVideoAd.getContext() != null) {
                VerveLog.info(interstitialVideoAd.getContext().getString(R.string.info_moPub_interstitialNoAdReturned, TAG));
            }

            eventListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    /**
     * Called when the interstitial ad has been closed
     */
    @Override
    public void onAdClosed() {
        if (eventListener != null) {
            if (interstitialVideoAd != null && interstitialVideoAd.getContext() != null) {
                VerveLog.info(interstitialVideoAd.getContext().getString(R.string.info_moPub_interstitialAdClosed, TAG));
            }

            eventListener.onInterstitialDismissed();
        }

        // Closing always releases the video ad, whether or not a listener was still attached.
        destroy();
    }

    /**
     * Called after the user clicked on the ad and will be taken to a separate application
     */
    @Override
    public void onLeaveApplication() {
        if (eventListener != null) {
            if (interstitialVideoAd != null && interstitialVideoAd.getContext() != null) {
                VerveLog.info(interstitialVideoAd.getContext().getString(R.string.info_moPub_interstitialAdApplicationLeave, TAG));
            }

            eventListener.onLeaveApplication();
        }
    }

    /**
     * used to cleanup
     */
    public void destroy() {
        VerveLog.debug(TAG + ": destroy interstitial ad");

        // The listener is cleared before the video ad is destroyed, so any callback fired during
        // destroy reaches no listener. The reference to the ad is kept.
        eventListener = null;

        if (interstitialVideoAd != null) {
            interstitialVideoAd.destroy();
        }
    }
}
