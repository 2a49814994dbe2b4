package com.garrotor.advert.config;

/**
 * From the "general_config" section: the time of the server's last data sync for the app
 * ("last_sync_time", a duration since the epoch; 0 when absent).
 */
public class SyncInfo extends BaseConfig {
	public long lastSyncTime;

	SyncInfo(String settings) {
		super(settings);
	}

	@Override
	void parse(String settings) {
		this.lastSyncTime = JsonUtils.getDurationMillis(settings, "last_sync_time", 0L);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		return this.lastSyncTime == ((SyncInfo) o).lastSyncTime;
	}

	@Override
	public int hashCode() {
		return (int) (this.lastSyncTime ^ (this.lastSyncTime >>> 32));
	}
}
