/*
 * Declares the chainable edit operations every settings editor shares: typed puts, removal, clear,
 * and apply or commit to persist. Each returns T so calls chain on the editor's own type.
 */
package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;

/**
 * Base interface for setting editing
 *
 */
public interface SettingsEditor<T extends SettingsEditor> {

	@NonNull
	T commit();

	@NonNull
	T apply();

	@NonNull
	T clear();

	@NonNull
	T remove(String key);

	@NonNull
	T removeKey(String key);

	@NonNull
	T putString(String key, String value, boolean minor);

	@NonNull
	T putInt(String key, int value, boolean minor);

	@NonNull
	T putLong(String key, long value, boolean minor);

	@NonNull
	T putFloat(String key, float value, boolean minor);

	@NonNull
	T putBoolean(String key, boolean value, boolean minor);
}
