/*
 * Endpoint config for creative error reports, off unless the settings enable it, with a fixed
 * default endpoint.
 */
package com.garrotor.advert.config;

public class CreativeErrorConfig extends EndpointConfig {

	@Override
	protected String getDefaultEndpoint() {
		return "https://go.example/t";
	}

	@Override
	protected boolean isEnabledByDefault() {
		return false;
	}

	CreativeErrorConfig(String settings) {
		super(settings);
	}

}
