/*
 * Each write opens the named file with MODE_PRIVATE from the given context and applies one value
 * asynchronously; no instance is cached between calls. putByte and clear are instance methods,
 * while the other writers are static.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * This class contains helper methods for writing preferences.
 * Unlike PreferencesStore class, it takes the name of shared preferences for
 * each method. This allows one object to write shared preferences for
 * different components.
 */
public class PrefsHelper {

    public static String encodeBase64(String value) {
        // Same encoding as PreferencesStore: default-charset bytes, wrapped output ending in a
        // newline.
        return Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
    }

    public static String decodeBase64(String hash) {
        return new String(Base64.decode(hash, Base64.DEFAULT));
    }

    public static void putString(Context ctx, String prefsName, String key, String value) {
        // apply returns before the value reaches disk.
        ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void putBoolean(Context ctx, String prefsName, String key, boolean value) {
        ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context ctx, String prefsName, String key, int value) {
        ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static void putFloat(Context ctx, String prefsName, String key, float value) {
        ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putFloat(key, value).apply();
    }

    public static void putLong(Context ctx, String prefsName, String key, long value) {
        ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    protected void putByte(Context ctx, String prefsName, String key, byte value) {
        // Stored as an int, so it must be read back with getInt.
        putInt(ctx, prefsName, key, value);
    }

    /**
     * Works on the preferences object passed in, not on a file name.
     */
    public void clear(SharedPreferences prefs) {
        prefs.edit().clear().apply();
    }
}
