package com.garrotor.advert.config;

/**
 * The "network_statistics_config" section: how often network statistics are reported; while it
 * is 0 (the default) no request times are recorded.
 */
public class NetworkStatisticsConfig extends IntervalConfig {

	NetworkStatisticsConfig(String settings) {
		super(settings);
	}

	@Override
	long getDefaultInterval() {
		return 0L;
	}
}
