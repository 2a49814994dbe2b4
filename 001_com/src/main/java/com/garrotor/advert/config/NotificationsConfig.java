package com.garrotor.advert.config;

/**
 * The "notifications_config" section: whether the SDK may post notifications ("enabled",
 * default on); a host resource can still mute them.
 */
public class NotificationsConfig extends BaseConfig {
	private boolean notificationsEnabled;

	NotificationsConfig(String settings) {
		super(settings);
	}

	@Override
	void parse(String settings) {
		this.notificationsEnabled = JsonUtils.getBoolean(settings, "enabled", true);
	}

	public boolean areNotificationsEnabled() {
		return this.notificationsEnabled;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		NotificationsConfig that = (NotificationsConfig) o;

		return this.notificationsEnabled == that.notificationsEnabled;
	}

	@Override
	public int hashCode() {
		return this.notificationsEnabled ? 1 : 0;
	}
}
