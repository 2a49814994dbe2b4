/*
 * Deprecated alias adding nothing to VWMoPubCustomEventBanner_Android; @Keep stops shrinkers
 * removing it.
 */
package com.mopub.mobileads;

import androidx.annotation.Keep;

import com.garrotor.advert.mediation.VWMoPubCustomEventBanner_Android;

@Keep
@Deprecated
public class VerveBanner extends VWMoPubCustomEventBanner_Android {
}
