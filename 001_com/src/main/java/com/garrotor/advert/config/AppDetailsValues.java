package com.garrotor.advert.config;

import java.util.List;

/**
 * Application details the app info report may send ("application_name", ...), from the
 * include/exclude lists of the analytics application details.
 */
public class AppDetailsValues extends ValueSection {
	private boolean name;
	private boolean targetApi;
	private boolean minApi;
	private boolean appVersion;
	private boolean sdkVersion;
	private boolean insecureTraffic;
	private boolean progLanguages;
	private boolean googlePlay;
	private boolean additionalSdks;
	private boolean permissions;

	AppDetailsValues() {
		super();
	}

	AppDetailsValues(List<String> include, List<String> exclude) {
		super(include, exclude);
	}

	@Override
	String getSectionName() {
		return "application";
	}

	@Override
	void loadValues() {
		name = isEnabled("application_name");
		targetApi = isEnabled("application_targetApi");
		minApi = isEnabled("application_minApi");
		appVersion = isEnabled("application_appVersion");
		sdkVersion = isEnabled("application_sdkVersion");
		insecureTraffic = isEnabled("application_insecureTraffic");
		progLanguages = isEnabled("application_progLanguages");
		googlePlay = isEnabled("application_googlePlay");
		additionalSdks = isEnabled("application_additionalSdks");
		permissions = isEnabled("application_permissions");
	}

	public boolean isNameEnabled() {
		return name;
	}

	public boolean isTargetApiEnabled() {
		return targetApi;
	}

	public boolean isMinApiEnabled() {
		return minApi;
	}

	public boolean isAppVersionEnabled() {
		return appVersion;
	}

	public boolean isSdkVersionEnabled() {
		return sdkVersion;
	}

	public boolean isInsecureTrafficEnabled() {
		return insecureTraffic;
	}

	public boolean isProgLanguagesEnabled() {
		return progLanguages;
	}

	public boolean isGooglePlayEnabled() {
		return googlePlay;
	}

	public boolean isAdditionalSdksEnabled() {
		return additionalSdks;
	}

	public boolean isPermissionsEnabled() {
		return permissions;
	}
}
