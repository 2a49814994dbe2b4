package com.garrotor.advert.vast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.AdResponseListener;
import com.garrotor.advert.VideoAdConfig;

/**
 * Runs one VAST request in the background and reports once: the ad when the task marked it usable
 * (retry count 0), otherwise the task's offset as the error code, where 0 means no ad.
 */
class VastRequester {

    /**
     * A null flag keeps the configured value.
     */
    void requestAd(@NonNull Context context, @NonNull VideoAdRequest request, @Nullable Boolean allowAutoPlay,
                   @Nullable Boolean allowAudioOnStart, @NonNull final VastRequestListener listener) {
        VastRequestTask.RequestOverrides overrides = new VastRequestTask.RequestOverrides();
        overrides.autoPlay = allowAutoPlay;
        overrides.audioOnStart = allowAudioOnStart;

        new VastRequestTask(context, overrides, new AdResponseListener() {
            @Override
            public void onAdResponse(VideoAdConfig adConfig) {
                if (adConfig.getRetryCount() == 0) {
                    listener.onAdLoaded(adConfig.getVideoAd());
                } else {
                    listener.onAdFailed(adConfig.getOffset());
                }
            }
        }).execute(request);
    }
}
