package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;

public class AdIdEditorImpl extends DelegatingSettingsEditor implements AdIdEditor {

	AdIdEditorImpl(@NonNull SettingsEditor delegate) {
		super(delegate);
	}

	/**
	 * Set the advertising identifier.
	 *
	 * @param id advertising ID.
	 * @return the data handler
	 */
	@NonNull
	public AdIdEditorImpl setGoogleId(String id) {
		putString("g_id", id, true);
		return this;
	}

	/**
	 * Set whether limited ad tracking is active.
	 *
	 * @param isLimited Whether limited ad tracking is active.
	 * @return the data handler
	 */
	@NonNull
	public AdIdEditorImpl setLimitAdTracking(boolean isLimited) {
		putBoolean("g_isLAT", isLimited, true);
		return this;
	}

	/**
	 * Set the ad notifications json.
	 *
	 * @param notifications notifications json.
	 * @return the data handler
	 */
	@NonNull
	public AdIdEditorImpl setAdNotifications(String notifications) {
		putString("ad_notifications", notifications, true);
		return this;
	}

	/**
	 * Resets the ad identity to an empty ID with limited ad tracking off.
	 *
	 * @return the data handler
	 */
	@NonNull
	public AdIdEditorImpl resetAdIdentity() {
		setGoogleId("");
		setLimitAdTracking(false);
		return this;
	}

	@NonNull
	@Override
	public SettingsEditor clear() {
		resetAdIdentity();
		return super.clear();
	}
}
