package com.garrotor.advert;

import android.content.Context;

import androidx.annotation.RawRes;

import com.garrotor.advert.internal.AdUtils;

class AdTemplates {
    /**
     * Kept as strings because they are substituted directly into the template text.
     */
    private final static String defaultHeight = "50", altHeight = "90";

    /**
     * All variants without "NoMargin" pass true and get height "50". The NoMargin variants pass
     * false and get "90". The margin depends only on isLeftAligned.
     */
    static String getRawTemplate(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_raw, true, isLeftAligned);
    }

    static String getRegularTemplate(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_regular, true, isLeftAligned);
    }

    static String getTrackingTemplate(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_tracking_ad, true, isLeftAligned);
    }

    static String getFullscreenRawTemplate(Context context) {
        return buildTemplate(context, R.raw.template_fullscreen_raw, true, false);
    }

    static String getRawTemplateNoMargin(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_raw, false, isLeftAligned);
    }

    static String getRegularTemplateNoMargin(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_regular, false, isLeftAligned);
    }

    static String getTrackingTemplateNoMargin(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_tracking_ad, false, isLeftAligned);
    }

    /**
     * Uses the same resource as getFullscreenRawTemplate and differs only in height, "90" instead
     * of "50".
     */
    static String getFullscreenTemplate(Context context) {
        return buildTemplate(context, R.raw.template_fullscreen_raw, false, false);
    }

    static String getRectangleRawTemplate(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_rectangle_raw, true, isLeftAligned);
    }

    static String getRectangleRegularTemplate(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_rectangle_regular, true, isLeftAligned);
    }

    static String getRectangleTrackingTemplate(Context context, boolean isLeftAligned) {
        return buildTemplate(context, R.raw.template_rectangle_tracking_ad, true, isLeftAligned);
    }

    private static String buildTemplate(Context context, @RawRes int resourceId, boolean useDefaultHeight, boolean isLeftAligned) {
        String b = AdUtils.readRawResource(context, resourceId);

        // Fill in the height and body margin placeholders of the template.
        b = b.replace("###HEIGHT###", (useDefaultHeight ? defaultHeight : altHeight))
             .replace("###BODY-MARGIN###", (isLeftAligned ? "margin-left: auto; margin-right: auto;" : "margin: 0px;"));

        return b;
    }
}
