package com.garrotor.advert.config;

/**
 * From the "general_config" section: whether the SDK runs in location-limited mode
 * ("location_limited", default off), in which data collection also goes on in US territory
 * (see {@link SuppDataConfig#isActive(boolean)}).
 */
public class ActivationConfig extends BaseConfig {
	private boolean locationLimited;

	ActivationConfig(String settings) {
		super(settings);
	}

	@Override
	void parse(String settings) {
		this.locationLimited = JsonUtils.getBoolean(settings, "location_limited", false);
	}

	public boolean isLocationLimited() {
		return this.locationLimited;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		return this.locationLimited == ((ActivationConfig) o).locationLimited;
	}

	@Override
	public int hashCode() {
		return this.locationLimited ? 1 : 0;
	}
}
