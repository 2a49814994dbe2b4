package com.garrotor.advert.config;

/**
 * The "features_config" section: whether video interstitial ads may be requested
 * ("video_interstitial", default on).
 */
public class FeaturesConfig extends BaseConfig {
	private boolean videoInterstitial;

	FeaturesConfig(String settings) {
		super(settings);
	}

	@Override
	void parse(String settings) {
		this.videoInterstitial = JsonUtils.getBoolean(settings, "video_interstitial", true);
	}

	public boolean isEnabled() {
		return this.videoInterstitial;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FeaturesConfig that = (FeaturesConfig) o;

		return this.videoInterstitial == that.videoInterstitial;
	}

	@Override
	public int hashCode() {
		return this.videoInterstitial ? 1 : 0;
	}
}
