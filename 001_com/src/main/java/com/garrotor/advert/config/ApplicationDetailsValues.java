package com.garrotor.advert.config;

import java.util.List;

/**
 * Application details values of the supplemental data ("applicationDetails_permissionMask", ...).
 */
public class ApplicationDetailsValues extends ValueSection {
	private boolean permissionMask;
	private boolean batteryOptimization;

	ApplicationDetailsValues() {
		super();
	}

	ApplicationDetailsValues(List<String> include, List<String> exclude) {
		super(include, exclude);
	}

	@Override
	String getSectionName() {
		return "applicationDetails";
	}

	@Override
	void loadValues() {
		permissionMask = isEnabled("applicationDetails_permissionMask");
		batteryOptimization = isEnabled("applicationDetails_batteryOptimization");
	}

	public boolean isPermissionMaskEnabled() {
		return permissionMask;
	}

	public boolean isBatteryOptimizationEnabled() {
		return batteryOptimization;
	}
}
