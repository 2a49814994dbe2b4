package com.garrotor.advert.config;

/**
 * The "privacy_config" section: whether tracking is allowed in apps that target Android 5.0 or
 * later ("tracking_lollipop") and in older apps ("tracking_legacy"); both default on.
 */
public class PrivacyConfig extends BaseConfig {
	private boolean trackingAllowedLollipop;
	private boolean trackingAllowedLegacy;

	PrivacyConfig(String settings) {
		super(settings);
	}

	@Override
	void parse(String settings) {
		this.trackingAllowedLollipop = JsonUtils.getBoolean(settings, "tracking_lollipop", true);
		this.trackingAllowedLegacy = JsonUtils.getBoolean(settings, "tracking_legacy", true);
	}

	public boolean isTrackingAllowedLollipop() {
		return this.trackingAllowedLollipop;
	}

	public boolean isTrackingAllowedLegacy() {
		return this.trackingAllowedLegacy;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PrivacyConfig that = (PrivacyConfig) o;

		return this.trackingAllowedLollipop == that.trackingAllowedLollipop
				&& this.trackingAllowedLegacy == that.trackingAllowedLegacy;
	}

	@Override
	public int hashCode() {
		int result = this.trackingAllowedLollipop ? 1 : 0;
		result = 31 * result + (this.trackingAllowedLegacy ? 1 : 0);
		return result;
	}
}
