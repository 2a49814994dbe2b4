/*
 * Adapts InterstitialAd to the CustomEventInterstitial mediation contract. loadInterstitial
 * requires a non-empty ad_keyword in the server extras, picks the tablet or phone full-screen size
 * from the device, and starts a request with this object registered as the ad, MRAID and
 * leave-application listener. Ready, failure, close and leave-application events are then
 * forwarded to the stored listener, and showInterstitial displays the ad only once it reports
 * ready. onInvalidate releases the ad and drops the listener, turning later callbacks into no-ops.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;

import com.garrotor.advert.Category;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.AdLog;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.mediation.VerveExtras;

import java.util.Map;

public class VerveInterstitial extends CustomEventInterstitial implements InterstitialAdListener, MRAIDListener, OnLeaveApplicationListener {

    private InterstitialAd interstitialAd;
    private CustomEventInterstitialListener interstitialListener;

    private final static String adKeywordKey = "ad_keyword";

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        serverExtras = AdUtils.prepareServerExtras(serverExtras);

        if (!validateServerExtras(serverExtras)) {
            // Fails before any field is assigned, so a rejected load leaves no ad or listener
            // behind.
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        final String adKeyword = serverExtras.get(adKeywordKey);
        // Size is not read from the server extras; it depends only on whether AdUtils classes the
        // device as a tablet.
        final FullscreenAdSize adSize = AdUtils.isTablet(context) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;

        // The listener is stored before requestAd so that a callback arriving from the request
        // finds it set.
        interstitialListener = customEventInterstitialListener;
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdKeyword(adKeyword);
        interstitialAd.setInterstitialAdSize(adSize);
        interstitialAd.setInterstitialAdListener(this);
        interstitialAd.setMraidListener(this);
        interstitialAd.setOnLeaveAppListener(this);
        final VerveExtras extras = getVerveExtras(localExtras);
        interstitialAd.requestAd(extras.createAdRequest());
    }

    private boolean validateServerExtras(Map<String, String> serverExtras) {
        // Only ad_keyword is required; a missing key and an empty or null value are logged as
        // separate errors.
        boolean validationState = true;

        // checking for ad_keyword parameter
        if (!serverExtras.containsKey(adKeywordKey)) {
            AdLog.error("VerveInterstitial - ad_keyword parameter is missing !");
            validationState = false;
        } else if (TextUtils.isEmpty(serverExtras.get(adKeywordKey))) {
            AdLog.error("VerveInterstitial - ad_keyword is empty !");
            validationState = false;
        }

        return validationState;
    }

    private VerveExtras getVerveExtras(Map<String, Object> localExtras) {
        VerveExtras verveExtras;

        // Extras of any other type, or none, fall back to a new VerveExtras; a supplied object
        // gets a null category replaced in place.
        final Object extras = localExtras.get("Verve Ad Network");
        if (extras != null && extras instanceof VerveExtras) { // extras passed
            verveExtras = (VerveExtras) extras;
        } else { // no extras passed
            verveExtras = new VerveExtras();
        }

        if (verveExtras.getCategory() == null) {
            verveExtras.setCategory(Category.UNKNOWN);
        }

        return verveExtras;
    }

    @Override
    protected void showInterstitial() {
        // If no ad is ready, or after onInvalidate, this returns without showing anything or
        // notifying the listener.
        if (interstitialAd != null && interstitialAd.isAdReady()) {
            interstitialAd.display();

            if (interstitialListener != null) {
                // Shown is reported straight after display() returns, not from an ad callback.
                interstitialListener.onInterstitialShown();
            }
        }
    }

    @Override
    protected void onInvalidate() {
        AdLog.debug("MoPub mediation: destroy interstitial ad");

        if (interstitialAd != null) {
            interstitialAd.cleanUp();
            interstitialAd = null;
        }

        interstitialListener = null;
    }

    @Override
    public void onAdReady() {
        if (interstitialListener != null) {
            AdLog.debug("MoPub mediation: ad ready");
            interstitialListener.onInterstitialLoaded();
        }
    }

    @Override
    public void onAdFailed() {
        if (interstitialListener != null) {
            AdLog.debug("MoPub mediation: ad failed");
            // A failed load is always reported as NETWORK_NO_FILL, since onAdFailed carries no
            // detail to map.
            interstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onStateChange(MRAIDState mraidState) {
        // not used
    }

    @Override
    public void onClose(MRAIDState mraidState) {
        // Dismissal is reported on every close, whatever MRAID state is passed, while
        // onStateChange ignores state changes entirely.
        if (interstitialListener != null) {
            AdLog.debug("MoPub mediation: interstitial onInterstitialDismissed()");
            interstitialListener.onInterstitialDismissed();
        }
    }

    @Override
    public void onLeaveApplication() {
        if (interstitialListener != null) {
            AdLog.debug("MoPub mediation: interstitial onLeaveApplication()");
            interstitialListener.onLeaveApplication();
        }
    }

}
