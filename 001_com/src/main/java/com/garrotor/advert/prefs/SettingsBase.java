/*
 * Wraps an Android SharedPreferences file whose keys, apart from the version key "v", are encoded,
 * and whose values are encoded on request. Key names pass through a static KeyMapper and a static
 * plain-to-encoded cache, both shared by every store. Construction opens the file named by
 * getPrefsKey, runs upgrade when the stored version is below the current one, and then writes the
 * current version. Getters fetch raw text, decode it and parse it, while writes go through one
 * lazily built PrefsEditor that stores every value as text.
 */
package com.garrotor.advert.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Extensible Shared Preferences cache and wrapper class.
 */
abstract class SettingsBase<T extends DelegatingSettingsEditor> {

	protected final SharedPreferences prefs;
    /** Caches the encoded keys */
    private static Map<String, String> keyCache;
	/**
	 * Static, and created by the first store constructed, so every store and every PrefsEditor use
	 * one mapper.
	 */
	private static KeyMapper keyMapper;
    private final Class<? extends T> editorClass;
    /**
     * Built on first use and reused, so puts from every caller of edit pile up in one pending
     * editor.
     */
    private T instance;

	/**
	 * getPrefsKey is abstract and called here before subclass field initializers run, so overrides
	 * must return constants, as the string literals in LatInfoStore and IntegrationDetailsStore
	 * do.
	 */
	SettingsBase(@NonNull Context context, Class<? extends T> editorClass) {
		if (keyMapper == null)
			keyMapper = new KeyMapper();

        if (keyCache == null)
            keyCache = new HashMap<String, String>();

		prefs = context.getSharedPreferences(getPrefsKey(),
				Context.MODE_PRIVATE);
        this.editorClass = editorClass;
        // Order matters: upgrade reads the old version before writeVersion overwrites it with the
        // current one.
        if (needsUpgrade()) {
            upgrade(context);
        }
        writeVersion(context);
	}

	/** Gets the filename of the preferences cache Set **/
	abstract String getPrefsName();
	/** Gets the key used for this preference store */
	abstract String getPrefsKey();
    protected void onInit(@NonNull Context context) {
    }
	/**
	 * Moves the values of the old preferences file into this store.
	 *
	 * @param context the context
	 * @param source the source preferences
	 * @param target the editor of the source preferences
	 */
    protected void migrate(@NonNull Context context,
                                    @NonNull SharedPreferences source,
                                    @NonNull SharedPreferences.Editor target) {
        migrateEntries(context, source, target);
    }

	/**
	 * Returns the default without decoding when the key is absent or the stored text equals the
	 * default. Otherwise the text is decoded when encoded is true, and a null decode falls back to
	 * the default.
	 */
	@Nullable
	protected String getStringValue(String key, String defValue, boolean encoded) {
        String value = getRawString(key, defValue);
		if (!TextUtils.isEmpty(value) && !value.equals(defValue) && encoded) {
            value = keyMapper.decode(value);
            if (value == null) {
                value = defValue;
            }
		}
		return value;
	}

    @Nullable
    private String getRawString(String key, String defValue) {
        return prefs.getString(encodeKey(key), defValue);
    }

	/**
	 * Values are read as text because PrefsEditor stores ints as strings. The raw text is compared
	 * with the default's text before decoding, so with default -1 a stored "-1" returns at once. A
	 * null decode or unparseable text also yields the default.
	 */
	int getIntValue(String key, int defValue, boolean encoded) {
		String defString = String.valueOf(defValue);
        String savedString = getRawString(key, defString);

        if (!TextUtils.isEmpty(savedString) && !savedString.equals(defString)) {
            if (encoded) {
                savedString = keyMapper.decode(savedString);
            }
            if (savedString != null) {
                try {
                    return Integer.parseInt(savedString);
                }
                catch (NumberFormatException nfe) {
                    return defValue;
                }
            }
        }
		return defValue;
	}

	long getLongValue(String key, long defValue, boolean encoded){
		String defString = String.valueOf(defValue);
        String savedString = getRawString(key, String.valueOf(defValue));

		if (!TextUtils.isEmpty(savedString) && !savedString.equals(defString)) {
            if (encoded) {
                savedString = keyMapper.decode(savedString);
            }
            if (savedString != null) {
                try {
                    return Long.parseLong(savedString);
                }
                catch (NumberFormatException nfe) {
                    return defValue;
                }
            }
		}
		return defValue;
	}

	float getFloatValue(String key, float defValue, boolean encoded){
		String defString = String.valueOf(defValue);
        String savedString = getRawString(key, String.valueOf(defValue));

        if (!TextUtils.isEmpty(savedString) && !savedString.equals(defString)) {
            if (encoded) {
                savedString = keyMapper.decode(savedString);
            }
            if (savedString != null) {
                try {
                    return Float.parseFloat(savedString);
                } catch (NumberFormatException nfe) {
                    return defValue;
                }
            }
        }
		return defValue;
	}

	/**
	 * Boolean.parseBoolean never throws: any decoded text other than "true", in any case, gives
	 * false rather than the default.
	 */
	boolean getBooleanValue(String key, boolean defValue, boolean encoded){
		String defString = String.valueOf(defValue);
        String savedString = getRawString(key, String.valueOf(defValue));

		if (!TextUtils.isEmpty(savedString) && !savedString.equals(defString)) {
            if (encoded) {
                savedString = keyMapper.decode(savedString);
            }
            if (savedString != null) {
                try {
                    return Boolean.parseBoolean(savedString);
                } catch (Exception e) {
                    return defValue;
                }
            }
		}
		return defValue;
	}

	boolean hasKey(String key) {
		return prefs.contains(encodeKey(key));
	}

	/** Get all of the mapped key's and values form the store.
     *  Requires calling decode on all keys */
	public Map<String, ?> getAll() {
		return prefs.getAll();
	}

    public T edit(@NonNull Context context) {
        return getInstance(context);
    }

    /**
     * Builds the editor through PrefsEditor on the same file as prefs. If reflection fails, the
     * target is null, nothing usable is cached, and the next call tries again.
     */
    public T getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new PrefsEditor<T>(context, getPrefsKey(), editorClass).getTarget();
        }
        return instance;
    }

	/**
	 * Snapshots the source before clearing it, so every old entry is still copied. Each value is
	 * rewritten through this store's editor, encoded.
	 */
	protected void migrateEntries(@NonNull Context context, SharedPreferences source, SharedPreferences.Editor target) {
        T instance = getInstance(context);
		Map<String, ?> srcMap = source.getAll();
		if (!srcMap.isEmpty()) {

			// target edits the old source file, not this store, so this empties the old file
			// synchronously.
			target.clear().commit();

			for (Map.Entry<String, ?> e : srcMap.entrySet()) {
				// The version entry keeps the key "v". writeVersion, run later in the constructor,
				// replaces it with the current version stored unencoded.
				if (e.getKey().equals("v")) {
                    instance.putInt("v", (Integer) e.getValue(), true);
					continue;
				}
				// Only these five value types are copied; string sets are dropped.
				if (e.getValue() instanceof String) {
                    instance.putString(e.getKey(),
                            (String) e.getValue(),
                            true);
				} else if (e.getValue() instanceof Integer) {
                    instance.putInt(e.getKey(),
                            (Integer) e.getValue(),
                            true);
				} else if (e.getValue() instanceof Float) {
                    instance.putFloat(e.getKey(),
                            (Float) e.getValue(),
                            true);
				} else if (e.getValue() instanceof Long) {
                    instance.putLong(e.getKey(),
                            (Long) e.getValue(),
                            true);
				} else if (e.getValue() instanceof Boolean) {
                    instance.putBoolean(e.getKey(), (Boolean) e.getValue(), true);
				}
			}

            instance.commit();
		}
	}

	/** Gets the stored version of this store **/
	public int getVersion() {
		// Read unencoded. -1 means no version was ever written, which makes needsUpgrade true and,
		// since -1 is below 17, triggers migration.
		return getIntValue("v", -1, false);
	}

	/** Writes the current version to the store **/
	public void writeVersion(@NonNull Context context) {
        // apply is asynchronous, and it also flushes any edits still pending on the shared editor.
        getInstance(context).putInt("v", currentVersion(), false).apply();
	}

	private int currentVersion() {
		return 27;
	}

	/**
	 * "v" is returned unchanged so the version stays readable without the mapper. Other keys are
	 * looked up in the cache first; on a miss the key is encoded, and a non-null result is cached.
	 */
	@Nullable
    static String encodeKey(String key) {
        if ("v".equals(key)) {
            return "v";
        }
        String encodedKey = keyCache.get(key);
        if (encodedKey == null) {
            encodedKey = keyMapper.encode(key);
            if (encodedKey != null) {
                cacheKey(key, encodedKey);
            }
        }
        return encodedKey;
	}

    /**
     * Reverses encodeKey by scanning the cache values linearly, then falls back to the mapper and
     * caches what it returns. A null key skips the scan.
     */
    @Nullable
    static String decodeKey(@Nullable String key) {
        if ("v".equals(key)) {
            return "v";
        }
        if (key != null) {
            for (Map.Entry<String, String> entry : keyCache.entrySet()) {
                if (key.equals(entry.getValue()))  {
                    return entry.getKey();
                }
            }
        }
        String decodedKey = keyMapper.decode(key);
        if (decodedKey != null) {
            cacheKey(decodedKey, key);
        }
        return decodedKey;

    }

    /**
     * The first encoded name seen for a plain key is kept, and later pairs for that key are
     * ignored.
     */
    private static void cacheKey(@NonNull String decodedKey, @NonNull String key) {
        if (!keyCache.containsKey(decodedKey)) {
           keyCache.put(decodedKey, key);
        }
    }

	public boolean needsUpgrade() {
		return getVersion() < currentVersion();
	}

	@SuppressLint("ApplySharedPref")
	public void upgrade(@NonNull Context context) {
		// Stores at versions 17 to 26 only have their version rewritten; older ones migrate from
		// the file named by getPrefsName.
		if (getVersion() < 17) {
			// The old file is named by getPrefsName; the current store is named by getPrefsKey.
			SharedPreferences prefs = context.getSharedPreferences(getPrefsName(),
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// For this file the old data is wiped first, so migrateEntries sees an empty map and
			// copies nothing.
			if (getPrefsName().equals("DemographicsData")) {
				editor.clear().commit();
			}
			migrate(context, prefs, editor);
		}
	}

    /**
     * Bridges the typed SettingsEditor calls onto one SharedPreferences.Editor. The
     * DelegatingSettingsEditor subclass is built by reflection, with this object as its delegate.
     */
    @SuppressWarnings("unused")
    static class PrefsEditor<T extends DelegatingSettingsEditor> implements SettingsEditor {

        private final T target;
        private final SharedPreferences.Editor editor;

        @SuppressLint("CommitPrefEdits")
        PrefsEditor(@NonNull Context context, @NonNull String storeKey,
                        Class<? extends T> editorClass) {
            T _target = null;
            try {
                final Constructor<? extends T> ctor = editorClass.getDeclaredConstructor(SettingsEditor.class);
                _target = ctor.newInstance(this);
            } catch (Exception ignored) {}
            target = _target;
            // One Editor is created and kept, so puts accumulate until commitEdits or applyEdits.
            editor = context
                    .getSharedPreferences(storeKey, Context.MODE_PRIVATE)
                    .edit();
        }

        T getTarget() {
            return target;
        }

        public PrefsEditor<T> commitEdits() {
            editor.commit();
            return this;
        }

        public PrefsEditor<T> applyEdits() {
            editor.apply();
            return this;
        }

        public PrefsEditor<T> clearEdits() {
            editor.clear();
            return this;
        }

        /** Remove a key from shared prefs, with no encoding */
        public PrefsEditor<T> removeRaw(String key) {
            editor.remove(key);
            return this;
        }

        /** Encode the key (without encoding the value) before removing it from the store */
        public PrefsEditor<T> removeEncoded(String key) {
            editor.remove(encodeKey(key));
            return this;
        }

        /**
         * The key is always encoded, and the value only when asked. Nothing is written while
         * keyMapper is null, which happens only before any SettingsBase has been constructed.
         */
        private void putValue(String key, String value, boolean encoded) {
            if (keyMapper != null) {
                editor.putString(encodeKey(key),
                        encoded ? keyMapper.encode(value) : value);
            }
        }

        public PrefsEditor<T> putStringValue(String key, String val, boolean encrypted) {
            putValue(key, val, encrypted);
            return this;
        }

        /**
         * Ints, longs, floats and booleans are stored as their String.valueOf text, which is why
         * the getters parse strings.
         */
        public PrefsEditor<T> putIntValue(String key, int val, boolean encrypted) {
            putValue(key, String.valueOf(val), encrypted);
            return this;
        }

        public PrefsEditor<T> putLongValue(String key, long val, boolean encrypted) {
            putValue(key, String.valueOf(val), encrypted);
            return this;
        }

        public PrefsEditor<T> putFloatValue(String key, float val, boolean encrypted) {
            putValue(key, String.valueOf(val), encrypted);
            return this;
        }

        public PrefsEditor<T> putBooleanValue(String key, boolean val, boolean encrypted) {
            putValue(key, String.valueOf(val), encrypted);
            return this;
        }

        @Override
        public SettingsEditor putBoolean(String key, boolean val, boolean encrypted) {
            return putBooleanValue(key, val, encrypted);
        }

        @Override
        public SettingsEditor putFloat(String key, float val, boolean encrypted) {
            return putFloatValue(key, val, encrypted);
        }

        @Override
        public SettingsEditor putLong(String key, long val, boolean encrypted) {
            return putLongValue(key, val, encrypted);
        }

        @Override
        public SettingsEditor putInt(String key, int val, boolean encrypted) {
            return putIntValue(key, val, encrypted);
        }

        @Override
        public SettingsEditor putString(String key, String val, boolean encrypted) {
            return putStringValue(key, val, encrypted);
        }

        /**
         * removeKey encodes the name as the puts do; remove passes the name to the editor as
         * given.
         */
        @Override
        public SettingsEditor removeKey(String key) {
            return removeEncoded(key);
        }

        @Override
        public SettingsEditor remove(String key) {
            return removeRaw(key);
        }

        @Override
        public SettingsEditor clear() {
            return clearEdits();
        }

        @Override
        public SettingsEditor apply() {
            return applyEdits();
        }

        @Override
        public SettingsEditor commit() {
            return commitEdits();
        }
    }

}
