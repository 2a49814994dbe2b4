package com.garrotor.advert.config;

import java.util.List;

/**
 * Device values of the supplemental data ("device_osVersion", ...).
 */
public class DeviceValues extends ValueSection {
	private boolean externalStorage;
	private boolean internalFreeSpace;
	private boolean externalFreeSpace;
	private boolean osVersion;
	private boolean deviceModel;
	private boolean gmsVersion;
	private boolean networkOperator;

	DeviceValues() {
		super();
	}

	DeviceValues(List<String> include, List<String> exclude) {
		super(include, exclude);
	}

	@Override
	String getSectionName() {
		return "device";
	}

	@Override
	void loadValues() {
		externalStorage = isEnabled("device_externalStorage");
		internalFreeSpace = isEnabled("device_internalFreeSpace");
		externalFreeSpace = isEnabled("device_externalFreeSpace");
		osVersion = isEnabled("device_osVersion");
		deviceModel = isEnabled("device_deviceModel");
		gmsVersion = isEnabled("device_gmsVersion");
		networkOperator = isEnabled("device_networkOperator");
	}

	public boolean isExternalStorageEnabled() {
		return externalStorage;
	}

	public boolean isInternalFreeSpaceEnabled() {
		return internalFreeSpace;
	}

	public boolean isExternalFreeSpaceEnabled() {
		return externalFreeSpace;
	}

	public boolean isOsVersionEnabled() {
		return osVersion;
	}

	public boolean isDeviceModelEnabled() {
		return deviceModel;
	}

	public boolean isGmsVersionEnabled() {
		return gmsVersion;
	}

	public boolean isNetworkOperatorEnabled() {
		return networkOperator;
	}
}
