/*
 * Interval config with a default interval of 0.
 */
package com.garrotor.advert.config;

public class NoDelayConfig extends IntervalConfig {

	NoDelayConfig(String settings) {
		super(settings);
	}

	@Override
	long getDefaultInterval() {
		return 0L;
	}

}
