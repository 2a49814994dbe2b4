/*
 * Reaches non-public static methods of VerveAdSDK by reflection to get the SDK's settings store
 * and configuration for the collector and uploader. findSdkInstance yields null on a null context
 * or on any reflective exception. getSdkConfig instead falls back to the config from
 * ConfigLoader.loadSeedName() when its call throws an exception.
 */
package com.garrotor.advert.appinfo;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.config.ConfigLoader;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.prefs.PrefsStore;

import java.lang.reflect.Method;

class SdkReflector {

    @Nullable
    static PrefsStore findSdkInstance(@Nullable Context context) {
        PrefsStore settingsStore = null;
        if (context != null) {
            try {
                Class<?> base = VerveAdSDK.class;
                Method getStore = base.getDeclaredMethod("getSettingsStore", Context.class);
                getStore.setAccessible(true);
                settingsStore = (PrefsStore) getStore.invoke(null, context);
            } catch (Exception e) {
            }
        }
        return settingsStore;
    }

    @NonNull
    static ConfigSet getSdkConfig() {
        try {
            Class<?> base = VerveAdSDK.class;
            Method getConfig = base.getDeclaredMethod("getConfig", Context.class);
            getConfig.setAccessible(true);
            // The SDK context from AdUtils is passed here rather than a caller's context.
            return (ConfigSet) getConfig.invoke(null, AdUtils.getSdkContext());
        } catch (Exception e) {
            ConfigLoader loader = new ConfigLoader();
            return loader.loadSeedName();
        }
    }
}
