/*
 * Endpoint config for supplemental data error reports that is off by default and whose default
 * endpoint is null.
 */
package com.garrotor.advert.config;

public class SuppDataErrorConfig extends EndpointConfig {

	private static final String value = null;

	@Override
	protected String getDefaultEndpoint() {
		return value;
	}

	@Override
	protected boolean isEnabledByDefault() {
		return false;
	}

	SuppDataErrorConfig(String settings) {
		super(settings);
	}

}
