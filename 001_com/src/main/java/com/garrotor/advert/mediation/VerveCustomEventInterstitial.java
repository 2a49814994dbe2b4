package com.garrotor.advert.mediation;

import androidx.annotation.Keep;

/**
 * A Verve SDK custom event for interstitial ads
 */
@Deprecated
@Keep
public class VerveCustomEventInterstitial extends VWDFPCustomEventInterstitial_Android {
}
