/*
 * Reads the "level" string from settings and maps it, ignoring case, to an int held for
 * getLogLevel. equals and hashCode use only that int.
 */
package com.garrotor.advert.config;

public class LogLevelConfig extends BaseConfig {

	private int level;

	LogLevelConfig(String settings) {
		super(settings);
	}

	@Override
	void parse(String settings) {
		String level = JsonUtils.getString(settings, "level", false, null);
		// Example: "WARNING" gives 5. A missing key, null or an unlisted value such as "debug"
		// falls to the else branch and gives 4, the same as "info".
		if ("info".equalsIgnoreCase(level)) {
			this.level = 4;
		} else if ("warning".equalsIgnoreCase(level)) {
			this.level = 5;
		} else if ("error".equalsIgnoreCase(level)) {
			this.level = 6;
		} else {
			this.level = 4;
		}
	}

	public int getLogLevel() {
		return this.level;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LogLevelConfig that = (LogLevelConfig)o;

		return this.level == that.level;
	}

	@Override
	public int hashCode() {
		// The level is its own hash, so equal levels hash alike.
		return this.level;
	}
}
