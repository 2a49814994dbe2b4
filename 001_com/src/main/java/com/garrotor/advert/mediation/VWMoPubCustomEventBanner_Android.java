package com.garrotor.advert.mediation;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.R;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.collector.EventCollector;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

import java.util.Map;

/**
 * Custom event for MoPub, used to show banner ads
 */
@Keep
public class VWMoPubCustomEventBanner_Android extends CustomEventBanner implements AdListener, OnLeaveApplicationListener {
    /**
     * TAG is formatted into every log message and error resource below, so this adapter's messages
     * can be told apart from the interstitial adapters'.
     */
    private static final String TAG = "VWMoPubCustomEventBanner_Android";

    // keys used for retrieving ad sizes from server extras
    private static final String AD_WIDTH_KEY = "ad_width";
    private static final String AD_HEIGHT_KEY = "ad_height";

    // listener used to communicate with MoPub
    private CustomEventBannerListener eventListener;
    // ad view
    private AdView adView;

    /**
     * Entry point from MoPub to the Verve SDK
     * @param context activity used for current ad request
     * @param customEventBannerListener listener for communication back to MoPub
     * @param localExtras local extras passed by MoPub
     * @param serverExtras extra parameters configured in the MoPub backend
     */
    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        DeprecatedAdapterWarner.warnDeprecatedClass(context, getClass());

        // Verve SDK has been turned off. Abort and notify MoPub
        if (!VerveAdSDK.isOn(context)) {
            VerveLog.error(context.getString(R.string.error_mediation_sdkOff, TAG));

            // MoPub's listener may be null. Every failure path checks it before reporting, and
            // after this point the callbacks only use it once it is stored in eventListener.
            if (customEventBannerListener != null)
                customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);

            return;
        }

        // Server extras are missing. Abort and notify MoPub
        if (serverExtras == null) {
            VerveLog.error(context.getString(R.string.error_moPub_serverExtrasNull, TAG));

            if (customEventBannerListener != null)
                customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);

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

        // The keyword is logged even when empty. The combined check below is what rejects it,
        // together with the context and server extras checks.
        VerveLog.info(context.getString(R.string.info_mediation_partnerKeyword, TAG, partnerKeyword));

        // abort if the context, the server extras or the partner keyword are invalid
        if (!validateContext(context) || !validateServerExtras(serverExtras) || TextUtils.isEmpty(partnerKeyword)) {
            if (customEventBannerListener != null)
                customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);

            return;
        }

        // retrieve desired ad view size
        int width = Integer.parseInt(serverExtras.get(AD_WIDTH_KEY));
        // Neither parse can throw here. validateServerExtras has already rejected missing and
        // non-integer values for both keys.
        int height = Integer.parseInt(serverExtras.get(AD_HEIGHT_KEY));
        adView = new AdView(context);
        // The banner id is the default. Only the medium-rectangle match below replaces it with the
        // rect id.
        adView.setId(R.id.verve_mopub_banner_ad_view);

        // work out the size of the desired ad
        AdSize size = null;

        // Only an exact width and height match against the three standard sizes is accepted. A
        // pair one pixel off a standard size matches none and leaves size null.
        if (width == AdSize.BANNER.getWidth() && height == AdSize.BANNER.getHeight()) {
            // this will go to a standard phone banner size
            size = AdSize.BANNER;
        } else if (width == AdSize.TABLET_BANNER.getWidth() && height == AdSize.TABLET_BANNER.getHeight()) {
            // this will go to a standard tablet banner size
            size = AdSize.TABLET_BANNER;
        } else if (width == AdSize.MEDIUM_RECTANGLE.getWidth() && height == AdSize.MEDIUM_RECTANGLE.getHeight()) {
            // this will go to a standard MPU size
            size = AdSize.MEDIUM_RECTANGLE;
            adView.setId(R.id.verve_mopub_rect_ad_view);
        }

        // memorize the listener from MoPub
        eventListener = customEventBannerListener;

        // record the mediation event
        EventCollector.getInstance().recordEvent(context, VWMoPubCustomEventBanner_Android.class.getSimpleName(), serverExtras, width + "x" + height);

        // set keyword and listeners
        adView.setAdKeyword(partnerKeyword);
        // eventListener is assigned above before this adapter becomes the ad listener. Each
        // callback ignores events while eventListener is null.
        adView.setAdListener(this);
        adView.setOnLeaveAppListener(this);

        // we haven't found a valid adSize, so no request is made
        if (size == null) {
            // With no matching size, the error is logged, no request is made and MoPub is told.
            VerveLog.error(context.getString(R.string.error_moPub_sizeError, TAG, width, height));

            if (eventListener != null)
                eventListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        } else {
            // make the request
            adView.setAdSize(size);
            adView.requestAd(extras.createAdRequest());
        }
    }

    /**
     * Checks if the context we were given is an activity
     * @param context the activity in which the request was made
     * @return true if we have a correct activity, false otherwise
     */
    private boolean validateContext(Context context) {
        // Any context that is not an Activity, such as the application context, fails here. The
        // error is logged and the shared warning helper is given the MoPubView name.
        boolean isActivity = context instanceof Activity;

        if (!isActivity) {
            VerveLog.error(context.getString(R.string.error_moPub_invalidContext, TAG));
            AdUtils.showDebugErrorDialog(context, "MoPubView");
        }

        return isActivity;
    }

    /**
     * Checks if the server extras given by MoPub contain the keys we need
     * @param serverExtras extra parameters configured in the MoPub backend
     * @return true if they are valid, false otherwise
     */
    private boolean validateServerExtras(Map<String, String> serverExtras) {
        // Both keys are checked even after one fails, so every problem is logged in one pass. A
        // key present with a null value also fails, since Integer.parseInt(null) throws
        // NumberFormatException.
        boolean result = true;

        if (!serverExtras.containsKey(AD_WIDTH_KEY)) {
            result = false;
            VerveLog.error(TAG + " - " + AD_WIDTH_KEY + " parameter is missing !");
        } else {
            // check for integer
            try {
                Integer.parseInt(serverExtras.get(AD_WIDTH_KEY));
            } catch (NumberFormatException e) {
                result = false;
                VerveLog.error(TAG + " - " + AD_WIDTH_KEY + " is not an integer !");
            }
        }

        if (!serverExtras.containsKey(AD_HEIGHT_KEY)) {
            result = false;
            VerveLog.error(TAG + " - " + AD_HEIGHT_KEY + " parameter is missing !");
        } else {
            // check for integer
            try {
                Integer.parseInt(serverExtras.get(AD_HEIGHT_KEY));
            } catch (NumberFormatException e) {
                result = false;
                VerveLog.error(TAG + " - " + AD_HEIGHT_KEY + " is not an integer !");
            }
        }

        return result;
    }

    /**
     * Called as a cleanup method by MoPub
     */
    @Override
    protected void onInvalidate() {
        if (adView != null) {
            // The request is cancelled and the listener dropped, so a response still in flight no
            // longer calls back into this adapter.
            adView.cancelAdRequest();
            adView.setAdListener(null);
            adView = null;
        }

        eventListener = null;
    }

    /**
     * Called when the ad is loaded successfully
     */
    @Override
    public void onAdLoaded(AdResponse response) {
        // onInvalidate nulls both fields, so a callback arriving after cleanup is ignored.
        if (eventListener != null && adView != null) {
            VerveLog.info(adView.getContext().getString(R.string.info_moPub_adLoaded, TAG));
            eventListener.onBannerLoaded(adView);
        }
    }

    /**
     * Called when the ad fails to load
     */
    @Override
    public void onAdError(AdError error) {
        if (eventListener != null && adView != null) {
            VerveLog.error(adView.getContext().getString(R.string.error_moPub_adError, TAG, String.valueOf(error)));
            // A load error maps to NETWORK_INVALID_STATE, while an empty response below maps to
            // NETWORK_NO_FILL.
            eventListener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
        }
    }

    /**
     * Called when no ads are available
     */
    @Override
    public void onNoAdReturned(AdResponse response) {
        if (eventListener != null && adView != null) {
            VerveLog.info(adView.getContext().getString(R.string.info_moPub_noAdReturned, TAG));
            eventListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    /**
     * Called when the ad page has finished loading its contents
     */
    @Override
    public void onAdPageFinished() {
        // no use here
    }

    /**
     * Called after the user clicked on the ad and will be taken to a separate application
     */
    @Override
    public void onLeaveApplication() {
        // Unlike the other callbacks, this one forwards even when adView is null. The view is
        // needed only for the log string.
        if (eventListener != null) {
            if (adView != null) {
                VerveLog.info(adView.getContext().getString(R.string.info_moPub_applicationLeave, TAG));
            }

            eventListener.onLeaveApplication();
        }
    }
}
