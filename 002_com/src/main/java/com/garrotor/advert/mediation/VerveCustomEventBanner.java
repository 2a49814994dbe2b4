package com.garrotor.advert.mediation;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.garrotor.advert.Ad;
import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdView;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.AdLog;

/**
 * <p>Implements the Google AdMob mediation banner interface.</p>
 */
public class VerveCustomEventBanner extends BaseAdValidator implements CustomEventBanner,
                                                                       AdClickedListener, AdListener,
                                                                       MRAIDListener, OnLeaveApplicationListener,
                                                                       VerveActivityListener {
  private CustomEventBannerListener mBannerListener;
  private AdView mAdView;
  private VerveAdHandler mAdHandler; //casted activity
  /**
   * True while the MRAID ad is in DEFAULT or LOADING; the first change away from those states is
   * reported as one click.
   */
  private boolean mDefaultState = true; //for MRAID ads click hack

  /**
   * <p>
   * Requests a banner ad from the Verve network for Google mediation.
   * </p>
   * @see CustomEventBanner#requestBannerAd
   */
  public void requestBannerAd(final CustomEventBannerListener bannerListener,
                              final Activity activity,
                              String label,
                              String serverParameter,
                              AdSize size,
                              MediationAdRequest mediationAdRequest,
                              Object customEventExtra) {
    // Validation runs before any field is set, so a rejected request leaves this instance
    // untouched; the exception is logged and then rethrown to the caller.
    try {
      validateActivity(activity);
      validateExtras(customEventExtra);
    } catch (IllegalArgumentException e) {
      Log.e("Verve ads", e.getMessage());
      throw e;
    }

    //initialize banner
    final VerveExtras extras = (VerveExtras) customEventExtra;
    final String partnerKeyword = extras.getPartnerKeyword();

    com.garrotor.advert.AdSize bannerSize;
    // Only these three sizes are served. The match is on width and height alone, so any AdSize
    // with the same dimensions is accepted, e.g. 300x250 maps to TABLET_RECTANGLE.
    if (sizesMatch(size, AdSize.IAB_MRECT)) {
      bannerSize = com.garrotor.advert.AdSize.TABLET_RECTANGLE;
    } else if (sizesMatch(size, AdSize.IAB_LEADERBOARD)) {
      bannerSize = com.garrotor.advert.AdSize.TABLET_BANNER;
    } else if (sizesMatch(size, AdSize.BANNER)) {
      bannerSize = com.garrotor.advert.AdSize.BANNER;
    }  else {
      //unacceptable size
      AdLog.debug("Google mediation: banner - not supported size " + size.toString());
      // An unsupported size fails at once, before the listener or the view is stored, so later
      // callbacks find null fields and do nothing.
      bannerListener.onFailedToReceiveAd();
      return;
    }

    mBannerListener = bannerListener;
    // This cast cannot fail because validateActivity has already checked the type.
    mAdHandler = (VerveAdHandler)activity;
    // From here on, the activity's pause and resume reach the ad view; destroy removes this
    // registration.
    mAdHandler.setVerveActivityListener(this); //subscribe to pause/resume messages (for webview pause opr)
    mAdView = new AdView(activity);
    mAdView.setAdKeyword(partnerKeyword);
    mAdView.setAdSize(bannerSize);
    mAdView.setAdListener(this); //for AdListener interface
    mAdView.setAdClickedListener(this); //ads got clicked (SDK supports)
    mAdView.setMraidListener(this); //state change in order to support ads clicks
    mAdView.setOnLeaveAppListener(this);

    // The request is sent only after all listeners are attached, so every result reaches this
    // object.
    final AdRequest adRequest = extras.createAdRequest();
    mAdView.requestAd(adRequest);
  }

  /**
   * Performs size comparison
   * @param l input size
   * @param r input size
   * @return true if sizes match otherwise returns false.
   */
  private boolean sizesMatch(AdSize l, AdSize r) {
    return l.getWidth() == r.getWidth() && l.getHeight() == r.getHeight();
  }

  /**
   * Activity resumed
   */
  @Override
  public void onResume() {
    // Pause and resume can arrive before a request or after destroy, when there is no view.
    if(mAdView != null) {
      mAdView.onResume();
    }
  }

  /**
   * Activity paused
   */
  @Override
  public void onPause() {
    if(mAdView != null) {
      mAdView.onPause();
    }
  }

  /**
   * <p>
   * Cleans up the instance of the custom event: cancels the pending request and releases
   * the ad view, the activity handler and the listener.
   * </p>
   * @see CustomEventBanner#destroy()
   */
  public void destroy() {
    AdLog.debug("Google mediation: destroy banner");
    if(mAdView != null) {
      // Cancelling and detaching the ad listener keep a late result from reaching a destroyed
      // instance.
      mAdView.cancelAdRequest();
      mAdView.setAdListener(null);
      mAdView = null;
    }

    if(mAdHandler != null) {
      mAdHandler.setVerveActivityListener(null);
      mAdHandler = null;
    }

    mBannerListener = null;
  }

  /**
   * AdListener inteface methods
   */
  @Override
  public void onAdError(AdError status) {
    // After destroy, or before a request, the result is dropped.
    if (mBannerListener == null || mAdView == null) {
      return;
    }

    mBannerListener.onFailedToReceiveAd();
  }

  @Override
  public void onNoAdReturned(AdResponse response) {
    if (mBannerListener == null || mAdView == null) {
      return;
    }

    mBannerListener.onFailedToReceiveAd();
  }

  @Override
  public void onAdLoaded(AdResponse response) {
    if (mBannerListener == null || mAdView == null) {
      return;
    }

    // The ad view itself is handed to mediation as the banner.
    mBannerListener.onReceivedAd(mAdView);
  }
  
  @Override 
  public void onAdPageFinished() {
    // Not used
  }

  /**
   * Advanced ad listener. Click presses handling
   */
  @Override
  public boolean onAdClicked(Ad ad, Uri uri) {
    reportClick();
    return false; //should always return false
  }

  /**
   * Reports ads clicks to google mediation server
   */
  private void reportClick() {
    if (mBannerListener != null) {
      AdLog.debug("Google mediation: report banner click");
      // This is a no-op after destroy, because the listener is cleared there.
      mBannerListener.onClick();
    }
  }

  /**
   * Click handling for MRAID ads.
   */
  @Override
  public void onStateChange(MRAIDState state) {
    //some of MRAID ads are not support click handling, so check for click for expanded and resized states
    if (mDefaultState && state != MRAIDState.DEFAULT && state != MRAIDState.LOADING) { //check for click
      // Example: LOADING, DEFAULT, EXPANDED, DEFAULT, RESIZED reports two clicks, because
      // returning to DEFAULT or LOADING re-arms the flag.
      reportClick();
      mDefaultState = false; //set flag to check for resize of new MRAID ad
    } else if (!mDefaultState && (state == MRAIDState.DEFAULT || state == MRAIDState.LOADING)) { //check for new MRAID ad
      mDefaultState = true; //new MRAID ad in same context as before
    }
  }

  /**
   * MRAID resize handling
   */
  @Override
  public void onClose(MRAIDState newState) {
    //do nothing
  }

  /**
   * Sends leave application message
   */
  @Override
  public void onLeaveApplication() {
    // This does nothing before a request or after destroy.
    if (mBannerListener != null) {
      AdLog.debug("Google mediation: banner - onLeaveApplication()");
      mBannerListener.onLeaveApplication();
    }
  }
}
