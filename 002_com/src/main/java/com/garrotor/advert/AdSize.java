package com.garrotor.advert;

import android.content.Context;

import com.garrotor.advert.internal.AdUtils;

/**
 * Each constant's request value is the string sent as "size". Its width and height are in dp, and
 * a width of MATCH_PARENT means the view stretches.
 */
public enum AdSize {
    /**
     * Regular sized Banner ad size 320x50
     */
    BANNER("320x50"     , 320, 50),
    /**
     * This sends the same request value as BANNER. Only the layout width differs.
     */
    BANNER_FULL_WIDTH("320x50", -1, 50),

    /**
     * Tablet sized Banner ad size 728x90
     */
    TABLET_BANNER("728x90", 728, 90),
    TABLET_BANNER_FULL_WIDTH("728x90", -1, 90),

    /**
     * 300x250 Tablet mpu ad size
     */
    TABLET_RECTANGLE("300x250", 300, 250),
    /**
     * New constants must also be added to getConstantNames, which lists names by hand.
     */
    ;

    /**
     * Automatically stretches to fill the screen width.
     * Same value as ViewGroup.LayoutParams.MATCH_PARENT
     */
    public static final int MATCH_PARENT = -1;

    /**
     * API's ad request value
     */
    private String adRequestValue;

    /*
     * AdView's Width measured in device independent pixels (dp)
     */
    private int width;

    /*
     * AdView's Height measured in device independent pixels (dp)
     */
    private int height;

    AdSize(String adRequestValue, int width, int height) {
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
     * Returns the names of the ad size constants.
     * @return
     */
    static String[] getConstantNames() {
        // The order and spelling must match the enum constants, since this list is maintained
        // separately from them.
        return new String[] { "BANNER", "BANNER_FULL_WIDTH",
                "TABLET_BANNER", "TABLET_BANNER_FULL_WIDTH",
                "TABLET_RECTANGLE"};
    }

    /**
     * Ad width in dips. Returns -1 when ad view uses MATCH_PARENT
     * @see #MATCH_PARENT
     * @return
     */
    public int getWidth() {
        return width;
    }

    /**
     * Ad width in device pixels. Returns -1 when ad view uses MATCH_PARENT.
     * @param context to get the display density
     * @see #MATCH_PARENT
     * @return AdView's layout width in pixels
     */
    public int getWidthInPixels(Context context) {
        // MATCH_PARENT is returned as -1 without density scaling, so it stays usable as a layout
        // parameter.
        if (width == MATCH_PARENT) {
            return MATCH_PARENT;
        }
        return AdUtils.dpToPixels(context, width);
    }

    /**
     * @deprecated use {@link #getWidthInPixels(android.content.Context)}
     */
    @Deprecated
    public int getAdWidth(Context context) {
        return getWidthInPixels(context);
    }

    /**
     * Ad height in dips. Returns -1 when ad view is MATCH_PARENT
     * @see #MATCH_PARENT
     * @return
     */
    public int getHeight() {
        return height;
    }

    /**
     * Ad height in device pixels. Returns -1 when ad view uses MATCH_PARENT.
     * @param context to get the display density
     * @see #MATCH_PARENT
     * @return AdView's layout height in pixels
     */
    public int getHeightInPixels(Context context) {
        // No current constant has a MATCH_PARENT height, but the check keeps -1 from being scaled
        // if one is added.
        if (height == MATCH_PARENT) {
            return MATCH_PARENT;
        }
        return AdUtils.dpToPixels(context, height);
    }

    /**
     * @deprecated Use {@link #getHeightInPixels(android.content.Context)}
     */
    @Deprecated
    public int getAdHeight(Context context) {
        return getHeightInPixels(context);
    }
}
