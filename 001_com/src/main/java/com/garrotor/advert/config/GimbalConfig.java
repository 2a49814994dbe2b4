package com.garrotor.advert.config;

/**
 * The "gimbal_config" section: Gimbal proximity (place and beacon monitoring) on or off, the
 * Gimbal API key ("appid") and, when communications are on, the Google project number for push.
 */
public class GimbalConfig extends BaseConfig {
	private boolean proximity;
	private String appid;
	private boolean communicate;
	private String gprojNum;

	GimbalConfig(String settings) {
		super(settings);
	}

	@Override
	void parse(String settings) {
		this.proximity = JsonUtils.getBoolean(settings, "proximity", false);
		this.appid = JsonUtils.getString(settings, "appid", false, null);
		this.communicate = JsonUtils.getBoolean(settings, "communicate", false);
		this.gprojNum = JsonUtils.getString(settings, "gproj_num", false, null);
	}

	public boolean isProximity() {
		return this.proximity;
	}

	public String getAppid() {
		return this.appid;
	}

	public boolean isCommunicate() {
		return this.communicate;
	}

	public String getGprojNum() {
		return this.gprojNum;
	}
}
