package com.garrotor.advert.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.config.ConfigLoader;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.prefs.PrefsStore;

import java.lang.reflect.Method;

/**
 * Reflective access to internal SDK entry points: the
 * {@link PrefsStore} created from a {@link Context} and the
 * {@link ConfigSet} produced for ad loading.
 */
class SdkReflector {

    /**
     * Resolve the SDK {@link PrefsStore} for a context through reflection.
     * Returns {@code null} if the context is null or the call fails.
     */
    @Nullable
    static PrefsStore createSdkInstance(@Nullable Context context) {
        // Stays null when no context is given or when any step of the reflective call fails.
        PrefsStore sdkInstance = null;

        if (context != null) {
            // The null receiver passed to invoke works only for a static method; a missing method,
            // a wrong signature or a result that is not a PrefsStore all end in the catch.
            try {
                // Use getDeclaredMethod so both public and non-public methods can be found
                Method declaredMethod = VerveAdSDK.class.getDeclaredMethod("getSettingsStore", Context.class);

                // Needed before invoking a non-public method; without it invoke throws
                // IllegalAccessException, which is swallowed and yields null.
                declaredMethod.setAccessible(true);

                // Invoke the method and return (PrefsStore) result
                sdkInstance = (PrefsStore) declaredMethod.invoke(null, context);
            } catch (Exception ignored) {
                // Reflection failed, null is returned
            }
        }
        return sdkInstance;
    }

    /**
     * Resolve the {@link ConfigSet} for ad loading, falling back to the
     * loader's fallback config if reflection fails.
     */
    @NonNull
    static ConfigSet createAdConfig() {
        ConfigSet adConfig;
        try {
            // Use getDeclaredMethod so both public and non-public methods can be found
            Method declaredMethod = VerveAdSDK.class.getDeclaredMethod("getConfig", Context.class);
            declaredMethod.setAccessible(true);

            // Invoke the method and return (ConfigSet) result
            adConfig = (ConfigSet) declaredMethod.invoke(null, AdUtils.getSdkContext());
        } catch (Exception ignored) {
            // Any reflective failure, including a result that is not a ConfigSet, yields the
            // loader's fallback config.
            adConfig = new ConfigLoader().loadSeedName();
        }
        return adConfig;
    }
}
