/*
 * Holds eight boolean switches for the "settings" section, each filled from a "settings_" key by
 * loadValues. The base ValueSection supplies isEnabled and the names and conflicts lists given to
 * the second constructor.
 */
package com.garrotor.advert.config;

import java.util.List;

/**
 * Flags read from the "settings" section of the configuration.
 */
public class SettingsFlags extends ValueSection {
	private boolean timezone;
	private boolean locationEnabledGlobal;
	private boolean language;
	private boolean region;
	private boolean proxy;
	private boolean externalStorage;
	private boolean fineLocation;
	private boolean coarseLocation;

	SettingsFlags() {
		super();
	}

	SettingsFlags(List<String> names, List<String> conflicts) {
		super(names, conflicts);
	}

	@Override
	String getSectionName() {
		return "settings";
	}

	@Override
	void loadValues() {
		timezone = isEnabled("settings_timezone");
		locationEnabledGlobal = isEnabled("settings_locationenabledglobal");
		language = isEnabled("settings_language");
		region = isEnabled("settings_region");
		proxy = isEnabled("settings_proxy");
		externalStorage = isEnabled("settings_externalStorage");
		fineLocation = isEnabled("settings_fineLocation");
		coarseLocation = isEnabled("settings_coarseLocation");
	}

	public boolean getTimezone() {
		return timezone;
	}

	public boolean getLocationEnabledGlobal() {
		return locationEnabledGlobal;
	}

	public boolean getLanguage() {
		return language;
	}

	public boolean getRegion() {
		return region;
	}

	public boolean getProxy() {
		return proxy;
	}

	public boolean getExternalStorage() {
		return externalStorage;
	}

	public boolean getFineLocation() {
		return fineLocation;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		SettingsFlags that = (SettingsFlags) o;

		if (locationEnabledGlobal != that.locationEnabledGlobal) return false;
		if (language != that.language) return false;
		if (region != that.region) return false;
		if (proxy != that.proxy) return false;
		if (timezone != that.timezone) return false;
		if (fineLocation != that.fineLocation) return false;
		if (externalStorage != that.externalStorage) return false;
		return coarseLocation == that.coarseLocation;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (timezone ? 1 : 0);
		result = 31 * result + (locationEnabledGlobal ? 1 : 0);
		result = 31 * result + (language ? 1 : 0);
		result = 31 * result + (region ? 1 : 0);
		result = 31 * result + (proxy ? 1 : 0);
		result = 31 * result + (externalStorage ? 1 : 0);
		result = 31 * result + (fineLocation ? 1 : 0);
		result = 31 * result + (coarseLocation ? 1 : 0);
		return result;
	}
}
