package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;

abstract class AdViewBase<T> implements CustomOptions {
    
    final Context context;
    T data;

    AdViewBase(Context context) {
        this.context = context;
    }

    /**
     * True only when context is an Activity whose class name matches the SDK's top activity name,
     * ignoring case. A non-Activity context or any other exception gives false.
     */
    boolean isCurrentActivity(Context context) {
        boolean isCurrentActivity = true;
        try {
            VerveAdSDK instance = VerveAdSDK.instance();
            isCurrentActivity = ((Activity)context).getClass().getName()
                    .equalsIgnoreCase(instance.getTopActivityName());
        } catch (Exception e) {
            isCurrentActivity = false;
        }
        return isCurrentActivity;
    }

    /**
     * The base ignores scheme and custom query. Subclasses that support them override these.
     */
    @Override
    public void setScheme(String scheme) {
        // By default, don't do anything: only few ad views support scheme.
    }

    @Override
    public void setCustomQuery(String query) {
        // By default, don't do anything: only few ad views support custom query.
    }
}
