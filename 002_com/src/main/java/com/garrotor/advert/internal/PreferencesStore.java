/*
 * Base for stores that write typed values into one named SharedPreferences file, "verveapi" by
 * default. The constructor reuses an instance from a static table keyed by file name, or opens the
 * file from the application context and caches it, then removes table entries whose referent has
 * been collected. Each write calls apply from Gingerbread on and commit before that.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * This class contains helper methods for writing preferences.
 */
public abstract class PreferencesStore {
    /**
     * Values are weak references, so the table does not keep a SharedPreferences instance alive by
     * itself.
     */
    protected static final Hashtable<String, WeakReference<SharedPreferences>> prefsCache = new Hashtable<String, WeakReference<SharedPreferences>>();
    private SharedPreferences prefs;

    public PreferencesStore(Context ctx) throws IllegalArgumentException {
        this(ctx, "verveapi");
    }

    @SuppressLint("NewApi")
    public PreferencesStore(Context ctx, String key) throws IllegalArgumentException {
        // A null context, a null name or an empty name throws before the table is touched.
        if (ctx == null || key == null || key.equals("")) {
            throw new IllegalArgumentException("Invalid context or prefs. name");
        }
        WeakReference<SharedPreferences> ref = prefsCache.get(key);
        if (ref != null && ref.get() != null) {
            prefs = ref.get();
        } else {
            int mode = Context.MODE_PRIVATE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // From Honeycomb on, MODE_MULTI_PROCESS makes the platform reload the file when
                // another process has changed it.
                mode |= Context.MODE_MULTI_PROCESS;
            }
            // The application context is used so the cached instance is not tied to the caller's
            // context.
            prefs = ctx.getApplicationContext().getSharedPreferences(key, mode);
            prefsCache.put(key, new WeakReference<SharedPreferences>(prefs));
        }
        // clean up the hashtable of old objects
        Iterator<Map.Entry<String, WeakReference<SharedPreferences>>> it = prefsCache.entrySet().iterator();
        while (it.hasNext()) {
            WeakReference<SharedPreferences> ref2 = it.next().getValue();
            if (ref2.get() == null) {
                it.remove();
            }
        }
    }

    /**
     * Bytes come from the platform default charset; with Base64.DEFAULT the output is wrapped and
     * ends in a newline, and decodeBase64 accepts that form.
     */
    public static String encodeBase64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    public static String decodeBase64(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT));
    }

    protected void putString(String key, String value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // apply writes to disk asynchronously; commit, used on older versions, blocks until
            // written.
            prefs.edit().putString(key, value).apply();
        } else {
            prefs.edit().putString(key, value).commit();
        }
    }

    protected void putBoolean(String key, boolean value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            prefs.edit().putBoolean(key, value).apply();
        } else {
            prefs.edit().putBoolean(key, value).commit();
        }
    }

    protected void putInt(String key, int value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            prefs.edit().putInt(key, value).apply();
        } else {
            prefs.edit().putInt(key, value).commit();
        }
    }

    protected void putFloat(String key, float value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            prefs.edit().putFloat(key, value).apply();
        } else {
            prefs.edit().putFloat(key, value).commit();
        }
    }

    protected void putLong(String key, long value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            prefs.edit().putLong(key, value).apply();
        } else {
            prefs.edit().putLong(key, value).commit();
        }
    }

    protected void putByte(String key, byte value) {
        // The byte is widened to int, so it must be read back with getInt.
        putInt(key, value);
    }

    public void clear() {
        // Removes every key in the file, including keys written by other stores that use the same
        // file name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            prefs.edit().clear().apply();
        } else {
            prefs.edit().clear().commit();
        }
    }
}
