/*
 * Deprecated second alias with the same behaviour as VerveInterstitial, kept by @Keep.
 */
package com.mopub.mobileads;

import androidx.annotation.Keep;

@Keep
@Deprecated
public class VerveInterstitialAlt extends VerveInterstitial {
}
