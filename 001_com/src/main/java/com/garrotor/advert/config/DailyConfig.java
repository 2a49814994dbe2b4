/*
 * Interval config whose default interval is AlarmManager.INTERVAL_DAY.
 */
package com.garrotor.advert.config;

import android.app.AlarmManager;

public class DailyConfig extends IntervalConfig {

	DailyConfig(String settings) {
		super(settings);
	}

	@Override
	long getDefaultInterval() {
		return AlarmManager.INTERVAL_DAY;
	}

}
