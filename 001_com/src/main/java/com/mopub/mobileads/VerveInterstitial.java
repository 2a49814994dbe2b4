/*
 * Deprecated alias adding nothing to VWMoPubCustomEventInterstitial_Android; @Keep stops shrinkers
 * removing it.
 */
package com.mopub.mobileads;

import androidx.annotation.Keep;

import com.garrotor.advert.mediation.VWMoPubCustomEventInterstitial_Android;

@Keep
@Deprecated
public class VerveInterstitial extends VWMoPubCustomEventInterstitial_Android {
}
