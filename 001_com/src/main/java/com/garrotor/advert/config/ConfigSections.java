package com.garrotor.advert.config;

import java.util.Arrays;

/**
 * The raw JSON text of each section of a configuration response, as ConfigLoader reads it ("" for
 * a section the response lacks). ConfigSet builds its section objects from these.
 */
class ConfigSections {

	String location;

	String battery;

	String device;

	String demographics;

	String settings;

	String heading;

	String processes;

	String suppData;

	String viewability;

	String refresh;

	String log;

	String proxy;

	String templateBaseUrl;

	String applicationDetails;

	String general;

	String integrationDetails;

	String notifications;

	String videoPlayer;

	String vastRequest;

	String vastParsing;

	String videoWifi;

	String videoCellular;

	String networkStatistics;

	String cellularNetwork;

	String creativeError;

	String suppDataError;

	String analyticsApplicationDetails;

	String features;

	String ads;

	String privacy;

	String advAttribution;

	String gimbal;

	private String[] values() {
		return new String[] { location, battery, device, demographics, settings, heading,
				processes, suppData, viewability, refresh, log, proxy,
				templateBaseUrl, applicationDetails, general, integrationDetails, notifications, videoPlayer,
				vastRequest, vastParsing, videoWifi, videoCellular, networkStatistics, cellularNetwork,
				creativeError, suppDataError, analyticsApplicationDetails, features, ads, privacy,
				advAttribution, gimbal };
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		return Arrays.equals(values(), ((ConfigSections) o).values());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values());
	}
}
