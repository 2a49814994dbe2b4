/*
 * Parses the "mode" string into an int that getMode returns and that equals and hashCode use
 * alone.
 */
package com.garrotor.advert.config;

import android.text.TextUtils;

import java.util.Locale;

public class ModeConfig extends BaseConfig {

	private int mode;

	ModeConfig(String settings) {
		super(settings);
	}

	@Override
	void parse(String settings) {
		// Set first, so that -1 stands when the string is null or empty and the if block is
		// skipped.
		this.mode = -1;
		String mode = JsonUtils.getString(settings, "mode", false, null);
		if (!TextUtils.isEmpty(mode)) {
			String normalized = mode.toLowerCase(Locale.US);
			// Example: "Paused" becomes "paused" and gives 2, while "pause" matches nothing and
			// gives -1.
			if ("off".equalsIgnoreCase(normalized)) {
				this.mode = 0;
			} else if ("on".equalsIgnoreCase(normalized)) {
				this.mode = 1;
			} else if ("paused".equalsIgnoreCase(normalized)) {
				this.mode = 2;
			} else {
				this.mode = -1;
			}
		}
	}

	public int getMode() {
		return this.mode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ModeConfig that = (ModeConfig)o;

		return this.mode == that.mode;
	}

	@Override
	public int hashCode() {
		return this.mode;
	}
}
