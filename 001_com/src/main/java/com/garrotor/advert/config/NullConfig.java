package com.garrotor.advert.config;

public class NullConfig extends EndpointConfig {

	private static final String value = null;

	@Override
	protected String getDefaultEndpoint() {
		return value;
	}

	@Override
	protected boolean isEnabledByDefault() {
		return false;
	}

	NullConfig(String settings) {
		super(settings);
	}

}
