package com.garrotor.advert.internal;

import com.garrotor.advert.InterstitialAdActivity;
import com.garrotor.advert.internal.video.VideoActivity;

public class ActivityClassNames {

	public static final String INTERSTITIAL_ACTIVITY = InterstitialAdActivity.class.getName();

	public static final String SECONDARY_ACTIVITY = ExpandedAdActivity.class.getName();

	public static final String EXTRA_ACTIVITY = VideoActivity.class.getName();

}
