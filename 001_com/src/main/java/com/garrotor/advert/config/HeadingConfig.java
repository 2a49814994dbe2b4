/*
 * Interval config that adds a duration, defaulting to 5000 when the settings omit it, with an
 * interval that defaults to 0.
 */
package com.garrotor.advert.config;

public class HeadingConfig extends IntervalConfig {

	private long duration;

	HeadingConfig(String settings) {
		super(settings);
	}

	@Override
	void parse(String settings) {
		super.parse(settings);
		this.duration = JsonUtils.parseLongOrDefault(settings, "duration", 5000L);
	}

	@Override
	long getDefaultInterval() {
		return 0L;
	}

	public long getDuration() {
		return this.duration;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		HeadingConfig that = (HeadingConfig)o;

		return this.duration == that.duration;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Folds the long's high and low 32 bits into an int, the same way Long.hashCode does.
		result = 31 * result + (int)(this.duration ^ this.duration >>> 32);
		return result;
	}
}
