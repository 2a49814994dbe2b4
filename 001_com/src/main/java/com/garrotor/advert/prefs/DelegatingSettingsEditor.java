/*
 * Forwards every edit, removal, apply and commit to a wrapped SettingsEditor and returns itself.
 * Subclasses can add typed setters on top while chained calls stay on the wrapper. No state is
 * held here beyond the delegate.
 */
package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;

public abstract class DelegatingSettingsEditor implements SettingsEditor {

	private final SettingsEditor delegate;

	DelegatingSettingsEditor(@NonNull SettingsEditor delegate) {
		this.delegate = delegate;
	}

	@NonNull
	@Override
	public SettingsEditor commit() {
		delegate.commit();
		// Returning this rather than the delegate's result keeps chained calls on the wrapper, so
		// subclass methods stay reachable after commit.
		return this;
	}

	@NonNull
	public SettingsEditor save() {
		// save is only another name for commit.
		return commit();
	}

	@NonNull
	@Override
	public SettingsEditor apply() {
		delegate.apply();
		return this;
	}

	@NonNull
	@Override
	public SettingsEditor clear() {
		// Unlike every other call here, clear is followed at once by commit on the delegate. Puts
		// made after it still need their own apply or commit.
		delegate.clear().commit();
		return this;
	}

	@NonNull
	@Override
	public SettingsEditor remove(String key) {
		delegate.remove(key);
		return this;
	}

	@NonNull
	@Override
	public SettingsEditor removeKey(String key) {
		delegate.removeKey(key);
		return this;
	}

	@NonNull
	@Override
	public SettingsEditor putString(String key, String value, boolean minor) {
		delegate.putString(key, value, minor);
		return this;
	}

	@NonNull
	@Override
	public SettingsEditor putInt(String key, int value, boolean minor) {
		delegate.putInt(key, value, minor);
		return this;
	}

	@NonNull
	@Override
	public SettingsEditor putLong(String key, long value, boolean minor) {
		delegate.putLong(key, value, minor);
		return this;
	}

	@NonNull
	@Override
	public SettingsEditor putFloat(String key, float value, boolean minor) {
		delegate.putFloat(key, value, minor);
		return this;
	}

	@NonNull
	@Override
	public SettingsEditor putBoolean(String key, boolean value, boolean minor) {
		delegate.putBoolean(key, value, minor);
		return this;
	}
}
