package com.garrotor.advert;

import android.content.Context;

import com.garrotor.advert.internal.AdUtils;

/**
 * Fullscreen ad sizes
 */
public enum FullscreenAdSize {

    /**
     * For phones, 320x416 dips
     */
    PHONE("320x416", 320, 416),

    /**
     * For tablets, 703x1024 dips
     */
    TABLET("703x1024", 703, 1024);

    /**
     * API's ad request value
     */
    private String adRequestValue;

    private int width;
    private int height;

    /**
     * The request value is the width and height joined by "x". AdRequest sends it as "size" for
     * splash and interstitial requests.
     */
    FullscreenAdSize(String adRequestValue, int width, int height) {
        this.adRequestValue = adRequestValue;
        this.width = width;
        this.height = height;
    }

    /**
     * Get ad size value used in ad requests
     * @return
     */
    public String getAdRequestValue() { return adRequestValue; }

    /**
     * Ad width in dips
     * @return
     */
    public int getWidth() {
        return width;
    }

    /**
     * Ad width in pixels
     * @param context Context is needed for calculations
     * @return
     */
    public int getWidthInPixels(Context context) {
        // Unlike AdSize, there is no MATCH_PARENT case here, so the width is always scaled by
        // display density.
        return AdUtils.dpToPixels(context, width);
    }

    /**
     * @deprecated Use {@link #getWidthInPixels(android.content.Context)}
     */
    @Deprecated
    public int getAdWidth(Context context) {
        return getWidthInPixels(context);
    }

    /**
     * Ad height in dips
     * @return
     */
    public int getHeight() {
        return height;
    }

    /**
     * Ad height in pixels
     * @param context Context is needed for calculations
     * @return
     */
    public int getHeightInPixels(Context context) {
        // Always scaled by density, for the same reason as the width.
        return AdUtils.dpToPixels(context, height);
    }

    /**
     * @deprecated use {@link #getHeightInPixels(android.content.Context)}
     */
    @Deprecated
    public int getAdHeight(Context context) {
        return getHeightInPixels(context);
    }
}
