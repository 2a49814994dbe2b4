package com.garrotor.advert.config;

/**
 * The "proxy_config" section. It is validated with the response, but none of its values is read.
 */
public class ProxyConfig extends BaseConfig {

	ProxyConfig(String settings) {
		super(settings);
	}

	@Override
	void parse(String settings) {
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o != null && getClass() == o.getClass();
	}

	@Override
	public int hashCode() {
		return 0;
	}
}
