package com.garrotor.advert.config;

/**
 * The "refresh_config" section: how often the configuration is requested again (job 1000),
 * default once a day.
 */
public class RefreshConfig extends IntervalConfig {

	RefreshConfig(String settings) {
		super(settings);
	}

	@Override
	long getDefaultInterval() {
		return 86400000L;
	}

	public long getRefreshInterval() {
		return getInterval();
	}

	public long getDelay() {
		return getInterval();
	}
}
