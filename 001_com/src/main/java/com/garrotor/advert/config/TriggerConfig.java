package com.garrotor.advert.config;

/**
 * One data trigger (a job of 2000 to 2009), an object under "triggers" in "supp_data_config",
 * e.g. "wifi": {"enabled": "1", "interval": "30 min", "battery_threshold": "20"}. It is ready when
 * enabled with a positive delay (its interval, default 0). The battery threshold is a level in
 * percent (default 100).
 */
public class TriggerConfig extends IntervalConfig {
	private boolean enabled;
	private float batteryThreshold;

	TriggerConfig(String settings) {
		super(settings);
	}

	@Override
	void parse(String settings) {
		super.parse(settings);
		this.enabled = JsonUtils.getBoolean(settings, "enabled", false);
		this.batteryThreshold = JsonUtils.getNumber(settings, "battery_threshold", 100L);
	}

	@Override
	long getDefaultInterval() {
		return 0L;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public long getDelay() {
		return getInterval();
	}

	public float getBatteryThreshold() {
		return this.batteryThreshold;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		TriggerConfig that = (TriggerConfig) o;

		if (this.enabled != that.enabled) return false;
		return Float.compare(that.batteryThreshold, this.batteryThreshold) == 0;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (this.enabled ? 1 : 0);
		result = 31 * result + Float.floatToIntBits(this.batteryThreshold);
		return result;
	}
}
