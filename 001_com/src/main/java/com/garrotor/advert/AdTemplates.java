/*
 * Builds the HTML for banner, fullscreen and medium rectangle ads by reading a raw template
 * resource and filling its height and body margin placeholders. Each public method only picks the
 * resource, the height flag and the alignment flag, and hands them to buildTemplate, which does
 * all the work.
 */
package com.garrotor.advert;

import android.content.Context;

import androidx.annotation.RawRes;

import com.garrotor.advert.internal.AdUtils;

class AdTemplates {
    /**
     * Both heights are strings because they are spliced into the template text as they stand.
     */
    private final static String defaultHeight = "50", altHeight = "90";

    /**
     * The tablet banner variants and getFullscreenTabletRaw pass false and get height "90"; all
     * others pass true and get "50". The margin depends only on isLeftAligned.
     */
    static String getBannerRaw(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_raw, true, isLeftAligned);
    }

    static String getBannerPhoto(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_regular, true, isLeftAligned);
    }

    static String getBannerTracking(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_tracking_ad, true, isLeftAligned);
    }

    static String getFullscreenPhoneRaw(Context context) {
        // Fullscreen templates always pass false for alignment, so the body gets auto left and
        // right margins and is centred.
        return buildTemplate(context, R.raw.template_fullscreen_raw, true, false);
    }

    static String getTabletBannerRaw(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_raw, false, isLeftAligned);
    }

    static String getTabletBannerPhoto(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_regular, false, isLeftAligned);
    }

    static String getTabletBannerTracking(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_tracking_ad, false, isLeftAligned);
    }

    /**
     * Uses the same resource as getFullscreenPhoneRaw and differs only in height, "90" instead
     * of "50".
     */
    static String getFullscreenTabletRaw(Context context) {
        return buildTemplate(context, R.raw.template_fullscreen_raw, false, false);
    }

    static String getMediumRectangleRaw(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_rectangle_raw, true, isLeftAligned);
    }

    static String getMediumRectanglePhoto(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_rectangle_regular, true, isLeftAligned);
    }

    static String getMediumRectangleTracking(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_rectangle_tracking_ad, true, isLeftAligned);
    }

    /**
     * Reads the resource as text and replaces every occurrence of each placeholder; a template
     * without a placeholder comes back with that part unchanged.
     */
    private static String buildTemplate(Context context, @RawRes int resourceId, boolean useDefaultHeight, boolean isLeftAligned) {
        String b = AdUtils.readRawResource(context, resourceId);

        // Fill in the height and body margin placeholders of the template.
        b = b.replace("###HEIGHT###", (useDefaultHeight ? defaultHeight : altHeight))
             .replace("###BODY-MARGIN###", (isLeftAligned ? "margin: 0px;" : "margin-left: auto; margin-right: auto;"));

        // For example, useDefaultHeight false with isLeftAligned true turns ###HEIGHT### into 90
        // and ###BODY-MARGIN### into margin: 0px;.
        return b;
    }
}
