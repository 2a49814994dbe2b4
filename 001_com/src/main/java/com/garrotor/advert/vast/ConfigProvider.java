package com.garrotor.advert.vast;

import androidx.annotation.NonNull;

import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.internal.AdUtils;

/**
 * The SDK configuration as the video classes read it: the one the SDK currently holds.
 */
final class ConfigProvider {

    private ConfigProvider() {}

    /**
     * Loads the configuration if the SDK holds none yet, so call it off the main thread first.
     */
    @NonNull
    static ConfigSet initialize() {
        return com.garrotor.advert.config.ConfigProvider.getCurrentConfig(AdUtils.getSdkContext());
    }

    @NonNull
    static ConfigSet getConfig() {
        return initialize();
    }
}
