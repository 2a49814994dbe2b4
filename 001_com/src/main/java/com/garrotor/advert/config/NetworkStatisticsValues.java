package com.garrotor.advert.config;

import java.util.List;

/**
 * The network statistics section of the supplemental data.
 */
public class NetworkStatisticsValues extends ValueSection {
	private boolean endpoint;
	private boolean protocol;
	private boolean networkType;
	private boolean loadTimes;

	NetworkStatisticsValues() {
		super();
	}

	NetworkStatisticsValues(List<String> include, List<String> exclude) {
		super(include, exclude);
	}

	@Override
	String getSectionName() {
		return "networkStatistics";
	}

	@Override
	void loadValues() {
		endpoint = isEnabled("networkStatistics_endpoint");
		protocol = isEnabled("networkStatistics_protocol");
		networkType = isEnabled("networkStatistics_networkType");
		loadTimes = isEnabled("networkStatistics_loadTimes");
	}

	public boolean includeEndpoint() {
		return endpoint;
	}

	public boolean includeProtocol() {
		return protocol;
	}

	public boolean includeNetworkType() {
		return networkType;
	}

	public boolean includeLoadTimes() {
		return loadTimes;
	}
}
