package com.garrotor.advert.vast;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * The interstitial video activity on a translucent window, used when the ad plays by itself: the
 * app stays visible behind it until the first frame shows.
 */
public class InterstitialVideoAdActivityTr extends InterstitialVideoAdActivity {

    public static Intent createIntent(@NonNull Context context, @NonNull VideoAd videoAd, boolean testKeyword) {
        Intent intent = InterstitialVideoAdActivity.createIntent(context, videoAd, testKeyword);
        intent.setClass(context, InterstitialVideoAdActivityTr.class);
        return intent;
    }
}
