package com.garrotor.advert.config;

/**
 * The "adv_attribution_config" section: whether the ad attribution engine (geofences, beacons,
 * Gimbal) may run ("enabled", default on, like the engine's own switches).
 */
public class AdvAttributionConfig extends BaseConfig {
	private boolean enabled;

	AdvAttributionConfig(String settings) {
		super(settings);
	}

	@Override
	void parse(String settings) {
		this.enabled = JsonUtils.getBoolean(settings, "enabled", true);
	}

	public boolean isEnabled() {
		return this.enabled;
	}
}
