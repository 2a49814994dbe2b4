package com.garrotor.advert.mediation;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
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

import java.util.Map;

/**
 * Custom event for MoPub, used to show interstitial ads
 */
@Keep
public class VWMoPubCustomEventInterstitial_Android extends CustomEventInterstitial implements InterstitialAdListener, OnLeaveApplicationListener {
    private static final String TAG = "VWMoPubCustomEventInterstitial_Android";

    // listener used to communicate with MoPub
    private CustomEventInterstitialListener eventListener;
    // interstitial ad
    private InterstitialAd interstitialAd;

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

        // Unlike the banner, there is no context or server extras check. Only the keyword decides
        // whether the request goes ahead.
        VerveLog.info(context.getString(R.string.info_mediation_partnerKeyword, TAG, partnerKeyword));

        // we can't make the request without a partnerKeyword
        if (TextUtils.isEmpty(partnerKeyword)) {
            if (customEventInterstitialListener != null)
                customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);

            return;
        }

        // record the mediation event
        EventCollector.getInstance().recordEvent(context, VWMoPubCustomEventInterstitial_Android.class.getSimpleName(), serverExtras, "N/A");

        // finish building the request
        FullscreenAdSize size = AdUtils.isTablet(context) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;

        // memorize the listener from MoPub
        eventListener = customEventInterstitialListener;

        // create the interstitial ad
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdKeyword(partnerKeyword);
        // The size comes from the device type, tablet or phone. No server extra controls it.
        interstitialAd.setInterstitialAdSize(size);
        interstitialAd.setInterstitialAdListener(this);
        interstitialAd.setOnLeaveAppListener(this);
        // eventListener is stored before requestAd, so a callback fired during the request is not
        // dropped.
        interstitialAd.requestAd(extras.createAdRequest());
    }

    /**
     * Shows the interstitial ad
     */
    @Override
    protected void showInterstitial() {
        // A show call before the ad is ready, or after cleanup, does nothing and reports nothing
        // to MoPub.
        if (interstitialAd != null && interstitialAd.isAdReady()) {
            if (interstitialAd.getContext() != null) {
                VerveLog.info(interstitialAd.getContext().getString(R.string.info_moPub_interstitialAdShow, TAG));
            }

            interstitialAd.display();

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
        // This performs the same release as destroy(), without the debug log.
        if (interstitialAd != null) {
            interstitialAd.cleanUp();
            interstitialAd = null;
        }

        eventListener = null;
    }

    /**
     * Called when the ad is ready to be shown
     */
    @Override
    public void onAdReady() {
        if (eventListener != null) {
            // Logging needs the ad's context. When the ad or its context is gone, the event is
            // still forwarded.
            if (interstitialAd != null && interstitialAd.getContext() != null) {
                VerveLog.info(interstitialAd.getContext().getString(R.string.info_moPub_interstitialAdLoaded, TAG));
            }

            eventListener.onInterstitialLoaded();
        }
    }

    /**
     * Called when ad fails to load
     */
    @Override
    public void onAdFailed(AdError adError) {
        if (eventListener != null) {
            if (interstitialAd != null && interstitialAd.getContext() != null) {
                VerveLog.error(interstitialAd.getContext().getString(R.string.error_moPub_interstitialAdError, TAG, String.valueOf(adError)));
            }

            // Here a load error maps to NETWORK_NO_FILL, the same code as an empty response,
            // whereas the banner reports errors as NETWORK_INVALID_STATE.
            eventListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    /**
     * Called when no ads are available
     */
    @Override
    public void onNoAdReturned() {
        if (eventListener != null) {
            if (interstitialAd != null && interstitialAd.getContext() != null) {
                VerveLog.info(interstitialAd.getContext().getString(R.string.info_moPub_interstitialNoAdReturned, TAG));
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
            if (interstitialAd != null && interstitialAd.getContext() != null) {
                VerveLog.info(interstitialAd.getContext().getString(R.string.info_moPub_interstitialAdClosed, TAG));
            }

            eventListener.onInterstitialDismissed();
        }

        // destroy() runs even when eventListener is already null, so closing always releases the
        // ad. A later showInterstitial then does nothing.
        destroy();
    }

    /**
     * Called after the user clicked on the ad and will be taken to a separate application
     */
    @Override
    public void onLeaveApplication() {
        if (eventListener != null) {
            if (interstitialAd != null && interstitialAd.getContext() != null) {
                VerveLog.info(interstitialAd.getContext().getString(R.string.info_moPub_interstitialAdApplicationLeave, TAG));
            }

            eventListener.onLeaveApplication();
        }
    }

    /**
     * used to cleanup
     */
    public void destroy() {
        VerveLog.debug(TAG + ": destroy interstitial ad");

        if (interstitialAd != null) {
            interstitialAd.cleanUp();
            interstitialAd = null;
        }

        eventListener = null;
    }
}
