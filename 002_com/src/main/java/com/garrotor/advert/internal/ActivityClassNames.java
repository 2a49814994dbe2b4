/*
 * Holds the fully qualified class names of three activities as string constants, read from their
 * classes once when this class loads.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.InterstitialActivity;
import com.garrotor.advert.internal.video.VideoActivity;

public class ActivityClassNames {

	public static final String INTERSTITIAL_ACTIVITY = InterstitialActivity.class.getName();

	public static final String SECONDARY_ACTIVITY = BrowserActivity.class.getName();

	public static final String EXTRA_ACTIVITY = VideoActivity.class.getName();

}
