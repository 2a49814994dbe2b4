package com.garrotor.advert.internal.video;

import androidx.annotation.NonNull;

import com.garrotor.advert.config.ConfigProvider;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.internal.AdUtils;

/**
 * The SDK configuration as the video classes read it: the one the SDK currently holds.
 */
final class ConfigStore {

    private ConfigStore() {}

    @NonNull
    static ConfigSet getInstance() {
        return ConfigProvider.getCurrentConfig(AdUtils.getSdkContext());
    }
}
