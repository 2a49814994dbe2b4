package com.garrotor.advert.mediation;

import androidx.annotation.Keep;

/**
 * A Verve SDK custom event for banner ads
 */
@Deprecated
@Keep
public class VerveCustomEventBanner extends VWDFPCustomEventBanner_Android {
}
