/*
 * Adapts the AdView banner to the CustomEventBanner mediation contract. loadBanner checks that the
 * context is a VerveAdHandler and that the server extras hold a usable keyword, width and height,
 * maps the width and height onto one of three AdSize constants, then builds an AdView and starts a
 * request. Results come back through the AdListener and OnLeaveApplicationListener callbacks and
 * are forwarded to the stored CustomEventBannerListener as loaded, failed or leave-application
 * events. onInvalidate cancels the request and clears the shared fields, after which every
 * callback finds a null field and does nothing.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.Category;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.mediation.VerveActivityListener;
import com.garrotor.advert.mediation.VerveAdHandler;
import com.garrotor.advert.mediation.VerveExtras;

import java.util.Map;

public class VerveBanner extends CustomEventBanner implements AdListener, OnLeaveApplicationListener, VerveActivityListener {

    /**
     * The hosting context cast to VerveAdHandler; assigned only after a supported size is found,
     * and cleared in onInvalidate.
     */
    private VerveAdHandler adHandler;
    private AdView adView;
    /**
     * Receiver of load results; null before a successful setup and after onInvalidate, which is
     * what the callback guards test.
     */
    private CustomEventBannerListener bannerListener;

    private final static String adKeywordKey = "ad_keyword";
    private final static String adWidthKey = "ad_width";
    private final static String adHeightKey = "ad_height";

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // Every later lookup uses the map returned by AdUtils.prepareServerExtras, not the one
        // passed in.
        serverExtras = AdUtils.prepareServerExtras(serverExtras);

        // The && short-circuits, so when the context is not a VerveAdHandler the extras are never
        // validated and only the handler error is logged before failing with
        // ADAPTER_CONFIGURATION_ERROR.
        if (isAdHandler(context) && validateServerExtras(serverExtras)) {
            String adKeyword = serverExtras.get(adKeywordKey);
            // parseInt cannot throw here because validateServerExtras already parsed both values
            // successfully.
            int width = Integer.parseInt(serverExtras.get(adWidthKey));
            int height = Integer.parseInt(serverExtras.get(adHeightKey));
            AdSize size;

            // Width and height must both equal the same predefined size exactly; a pair that
            // matches no single constant in both dimensions falls through to the unsupported-size
            // failure.
            if (width == AdSize.BANNER.getWidth() && height == AdSize.BANNER.getHeight()) {
                size = AdSize.BANNER;
            } else if (width == AdSize.TABLET_BANNER.getWidth() && height == AdSize.TABLET_BANNER.getHeight()) {
                size = AdSize.TABLET_BANNER;
            } else if (width == AdSize.TABLET_RECTANGLE.getWidth() && height == AdSize.TABLET_RECTANGLE.getHeight()) {
                size = AdSize.TABLET_RECTANGLE;
            } else {
                AdLog.debug("MoPub mediation: unsupported size " + width + "x" + height);
                // This returns before any field is assigned, so a rejected size leaves no listener
                // registered on the handler.
                customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                return;
            }

            bannerListener = customEventBannerListener;
            adHandler = (VerveAdHandler) context;
            // Registering this object lets the handler deliver activity events to it; onInvalidate
            // removes the registration.
            adHandler.setVerveActivityListener(this);

            adView = new AdView(context);
            adView.setAdKeyword(adKeyword);
            adView.setAdSize(size);

            adView.setAdListener(this);
            adView.setOnLeaveAppListener(this);

            final VerveExtras extras = getVerveExtras(localExtras);
            adView.requestAd(extras.createAdRequest());
        } else {
            customEventBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    private boolean isAdHandler(Context context) {
        final boolean isAdHandler = context instanceof VerveAdHandler;
        if (!isAdHandler) {
            AdLog.error("VerveAdHandler must be implemented !!!");
        }
        return isAdHandler;
    }

    private boolean validateServerExtras(Map<String, String> serverExtras) {
        // Each key is checked independently and every problem is logged, so one call can report
        // several faults; the result is false if any single check fails.
        boolean validationState = true;

        // checking for ad_width parameter
        if (!serverExtras.containsKey(adWidthKey)) {
            AdLog.error("VerveBanner - ad_width parameter is missing !");
            validationState = false;
        } else {
            try {
                // A key present with a null value also lands in the catch, since parseInt throws
                // NumberFormatException for null.
                Integer.parseInt(serverExtras.get(adWidthKey));
            } catch (NumberFormatException e) {
                AdLog.error("VerveBanner - ad_width is not an integer !");
                validationState = false;
            }
        }

        // checking for ad_height parameter
        if (!serverExtras.containsKey(adHeightKey)) {
            AdLog.error("VerveBanner - ad_height parameter is missing !");
            validationState = false;
        } else {
            try {
                Integer.parseInt(serverExtras.get(adHeightKey));
            } catch (NumberFormatException e) {
                AdLog.error("VerveBanner - ad_height is not an integer !");
                validationState = false;
            }
        }

        // checking for ad_keyword parameter
        if (!serverExtras.containsKey(adKeywordKey)) {
            AdLog.error("VerveBanner - ad_keyword parameter is missing !");
            validationState = false;
        } else if (TextUtils.isEmpty(serverExtras.get(adKeywordKey))) {
            AdLog.error("VerveBanner - ad_keyword is empty !");
            validationState = false;
        }

        return validationState;
    }

    private VerveExtras getVerveExtras(Map<String, Object> localExtras) {
        VerveExtras verveExtras;

        // The instanceof test already rejects null; an object of any other type under this key is
        // ignored and fresh defaults are used.
        final Object extras = localExtras.get("Verve Ad Network");
        if (extras != null && extras instanceof VerveExtras) { // extras passed
            verveExtras = (VerveExtras) extras;
        } else { // no extras passed
            verveExtras = new VerveExtras();
        }

        // When extras were passed in, this sets the category on the caller's own VerveExtras
        // object rather than on a copy.
        if (verveExtras.getCategory() == null) {
            verveExtras.setCategory(Category.UNKNOWN);
        }

        return verveExtras;
    }

    @Override
    public void onResume() {
        // adView is null before a successful load and after onInvalidate, so lifecycle calls then
        // do nothing.
        if (adView != null) {
            adView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.onPause();
        }
    }

    @Override
    protected void onInvalidate() {
        AdLog.debug("MoPub mediation: destroy banner");

        if (adView != null) {
            // Cancelling the request and detaching the listener keeps a request in flight from
            // reporting after the banner has been torn down.
            adView.cancelAdRequest();
            adView.setAdListener(null);
            adView = null;
        }

        if (adHandler != null) {
            adHandler.setVerveActivityListener(null);
            adHandler = null;
        }

        bannerListener = null;
    }

    @Override
    public void onAdLoaded(AdResponse adResponse) {
        // Both fields must be set, since the view handed to the listener as the loaded banner is
        // adView itself.
        if (bannerListener != null && adView != null) {
            AdLog.debug("MoPub mediation: ad loaded");
            bannerListener.onBannerLoaded(adView);
        }
    }

    @Override
    public void onAdError(AdError adError) {
        if (bannerListener != null) {
            AdLog.debug("MoPub mediation: ad error");
            // Every AdError, whatever its cause, is reported as NETWORK_INVALID_STATE; an empty
            // response is reported separately below as NETWORK_NO_FILL.
            bannerListener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
        }
    }

    @Override
    public void onNoAdReturned(AdResponse adResponse) {
        if (bannerListener != null) {
            AdLog.debug("MoPub mediation: no ad returned");
            bannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onAdPageFinished() {
        // not used
    }

    @Override
    public void onLeaveApplication() {
        if (bannerListener != null) {
            AdLog.debug("MoPub mediation: banner - onLeaveApplication()");
            bannerListener.onLeaveApplication();
        }
    }

}
