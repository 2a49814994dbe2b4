package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;

/**
 * Editor of the configuration request store. Each key here must match the key its getter in
 * ConfigurationRequestSettings reads.
 */
public class ConfigurationRequestData extends DelegatingSettingsEditor {

	ConfigurationRequestData(@NonNull SettingsEditor delegate) {
		super(delegate);
	}

	/**
	 * Stores the raw configuration response.
	 */
	@NonNull
	public ConfigurationRequestData setValue(String result) {
		putString("ConfigurationRequest.Settings.ResultKey", result, true);
		return this;
	}

	/**
	 * Stores the next sequence id of today, as "day;sequence".
	 */
	@NonNull
	public ConfigurationRequestData setSequence(int sequenceId) {
		putString("ConfigurationRequest.Settings.SequenceIdInfo",
				ConfigurationRequestSettings.formatSequenceInfo(sequenceId), true);
		return this;
	}

	@NonNull
	public ConfigurationRequestData setLastCheckTime(long time) {
		putLong("ConfigurationRequest.LastConfigCall", time, true);
		return this;
	}
}
