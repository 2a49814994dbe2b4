package com.garrotor.advert.config;

import java.util.List;

/**
 * Battery values of the supplemental data ("battery_chargeState", ...).
 */
public class BatteryValues extends ValueSection {
	private boolean chargeState;
	private boolean batteryLevel;
	private boolean powerSave;

	BatteryValues() {
		super();
	}

	BatteryValues(List<String> include, List<String> exclude) {
		super(include, exclude);
	}

	@Override
	String getSectionName() {
		return "battery";
	}

	@Override
	void loadValues() {
		chargeState = isEnabled("battery_chargeState");
		batteryLevel = isEnabled("battery_batteryLevel");
		powerSave = isEnabled("battery_powerSave");
	}

	public boolean isChargeStateEnabled() {
		return chargeState;
	}

	public boolean isBatteryLevelEnabled() {
		return batteryLevel;
	}

	public boolean isPowerSaveEnabled() {
		return powerSave;
	}
}
