package com.garrotor.advert.config;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.VerveAdSDK;

import java.lang.reflect.Method;

/**
 * Gives the configuration the SDK holds now.
 */
public final class ConfigProvider {

    private ConfigProvider() {
    }

    /**
     * Asks the SDK for its configuration, which it loads (stored one, else the built-in one) if it
     * holds none yet, so call it off the main thread. When the SDK cannot be asked, the built-in
     * configuration is returned.
     */
    @NonNull
    public static ConfigSet getCurrentConfig(@Nullable Context context) {
        try {
            // The same static entry point the other reflective callers use.
            Method method = VerveAdSDK.class.getDeclaredMethod("getConfig", Context.class);
            method.setAccessible(true);
            ConfigSet config = (ConfigSet) method.invoke(null, context);
            if (config != null) {
                return config;
            }
        } catch (Exception ignore) {
        }
        return new ConfigLoader().loadSeedName();
    }
}
