package com.garrotor.advert.config;

public class TrackingConfig extends EndpointConfig {

	@Override
	protected String getDefaultEndpoint() {
		return "https://go.example/t";
	}

	@Override
	protected boolean isEnabledByDefault() {
		return false;
	}

	TrackingConfig(String settings) {
		super(settings);
	}

}
