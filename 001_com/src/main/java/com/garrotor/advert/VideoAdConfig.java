/*
 * Holds the parsed VideoAd together with its retry count and offset, and is handed over through
 * AdResponseListener.onAdResponse. retryCount starts at 1 and offset at 0 unless set.
 */
package com.garrotor.advert;

import com.garrotor.advert.vast.VideoAd;

public class VideoAdConfig {

    private VideoAd videoAd;
    private int retryCount = 1;
    private int offset = 0;
    private boolean enabled = true;
    private String text;

    public VideoAd getVideoAd() {
        return videoAd;
    }

    public void setVideoAd(VideoAd videoAd) {
        this.videoAd = videoAd;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
