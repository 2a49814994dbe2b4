/*
 * Connects the ad SDK's interstitial to the mediation custom-event interface.
 * requestInterstitialAd checks the extras, builds an InterstitialAd sized for tablet or phone,
 * registers this object for its ad, MRAID and leave-app callbacks, then starts the request. The
 * callbacks are passed on to the stored mediation listener. showInterstitial displays only after
 * the SDK reports the ad ready, and onClose reports dismissal before calling destroy, which clears
 * both fields so later calls do nothing.
 */
package com.garrotor.advert.mediation;

import android.app.Activity;
import android.util.Log;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.AdLog;

/**
 * Implements Google AdMob mediation interstitial interface
 */
public class VerveCustomEventInterstitial extends BaseAdValidator implements CustomEventInterstitial,
                                                                             InterstitialAdListener,
                                                                             MRAIDListener,
                                                                             OnLeaveApplicationListener {
  private CustomEventInterstitialListener mInterstitialListener;
  private InterstitialAd mInterstitialAd;

  /**
   * @see CustomEventInterstitial#requestInterstitialAd
   */
  public void requestInterstitialAd(final CustomEventInterstitialListener customEventInterstitialListener,
                                    final Activity context, String label, String serverParameter,
                                    MediationAdRequest mediationAdRequest, Object customEventExtra) {

    // Only the extras are validated here; unlike the banner, the activity need not implement
    // VerveAdHandler.
    try {
      validateExtras(customEventExtra);
    } catch (IllegalArgumentException e) {
      Log.e("Verve ads", e.getMessage());
      // Rethrowing after logging means the caller gets the IllegalArgumentException and no ad
      // object or listener is stored.
      throw e;
    }

    //initialize ad
    final VerveExtras extras = (VerveExtras) customEventExtra;
    final String partnerKeyword = extras.getPartnerKeyword();
    // A device that AdUtils reports as a tablet gets FullscreenAdSize.TABLET; every other device
    // gets PHONE.
    final FullscreenAdSize interstitialAdSize = AdUtils.isTablet(context) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;

    // The listener is stored before requestAd so that any callback the request triggers finds it
    // set.
    mInterstitialListener = customEventInterstitialListener;
    mInterstitialAd = new InterstitialAd(context);
    mInterstitialAd.setAdKeyword(partnerKeyword);
    mInterstitialAd.setInterstitialAdSize(interstitialAdSize);
    mInterstitialAd.setInterstitialAdListener(this);
    mInterstitialAd.setMraidListener(this);
    mInterstitialAd.setOnLeaveAppListener(this);

    final AdRequest adRequest = extras.createAdRequest();
    mInterstitialAd.requestAd(adRequest);
  }

  /**
   * @see CustomEventInterstitial#showInterstitial()
   */
  public void showInterstitial() {
    // If the ad is not ready yet, or destroy has already run, nothing is shown and onPresentScreen
    // is not reported.
    if(mInterstitialAd != null && mInterstitialAd.isAdReady()) {
      mInterstitialAd.display();
      if(mInterstitialListener != null) {
        AdLog.debug("Google mediation: interstitial onPresentScreen()");
        mInterstitialListener.onPresentScreen();
      }
    }
  }

  /**
   * @see CustomEventInterstitial#destroy()
   */
  public void destroy() {
    AdLog.debug("Google mediation: destroy interstitial ad");
    if(mInterstitialAd != null) {
      // Clearing the field afterwards makes any later showInterstitial call a no-op until a new
      // request is made.
      mInterstitialAd.cleanUp();
      mInterstitialAd = null;
    }
    mInterstitialListener = null;
  }

  /**
   * Interstitial ad ready for show
   */
  @Override
  public void onAdReady() {
    // The null check drops ready callbacks that arrive after destroy.
    if(mInterstitialListener != null) {
      mInterstitialListener.onReceivedAd();
    }
  }

  /**
   * On interstitial load fail
   */
  @Override
  public void onAdFailed() {
    if(mInterstitialListener != null) {
      mInterstitialListener.onFailedToReceiveAd();
    }
  }

  /**
   * Interstitial MRAID ad state changed
   */
  @Override
  public void onStateChange(MRAIDState state) {
    //do nothing
  }

  /**
   * Interstitial MRAID ad dismissed
   */
  @Override
  public void onClose(MRAIDState newState) {
    //interstitial is closed
    if(mInterstitialListener != null) {
      AdLog.debug("Google mediation: interstitial onDismissScreen()");
      mInterstitialListener.onDismissScreen();
    }
    // After a close the instance holds no ad, so showing another one needs a fresh
    // requestInterstitialAd call.
    destroy();
  }

  /**
   * Interstitial SDK leave application event
   */
  @Override
  public void onLeaveApplication() {
    if(mInterstitialListener != null) {
      AdLog.debug("Google mediation: interstitial onLeaveApplication()");
      mInterstitialListener.onLeaveApplication();
    }
  }
}
