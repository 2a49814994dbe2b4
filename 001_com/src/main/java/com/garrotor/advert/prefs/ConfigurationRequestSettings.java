/*
 * Reads configuration request state from its preferences and hands out a sequence counter scoped
 * to the day. getDailySequenceId reads a "day;sequence" string, the same form formatSequenceInfo
 * builds from the current day of year. It then writes the next value back through the
 * ConfigurationRequestData editor, so each call advances the counter and the first call on a new
 * day yields 1.
 */
package com.garrotor.advert.prefs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.Calendar;
import java.util.Locale;

/**
 * Preferences manipulation for configuration request data.
 */
public final class ConfigurationRequestSettings extends SettingsBase<ConfigurationRequestData> {

	ConfigurationRequestSettings(@NonNull Context context) {
		super(context, ConfigurationRequestData.class);
	}

	@Override
	String getPrefsName() {
		return "ConfigurationRequest.Settings";
	}

	@Override
	String getPrefsKey() {
		return "kldwfi34562";
	}

	@NonNull
	public ConfigurationRequestData getStore(@NonNull Context context) {
		return edit(context);
	}

	@NonNull
	public ConfigurationRequestData getEditor(@NonNull Context context) {
		return edit(context);
	}

	public boolean hasResultKey() {
		return hasKey("ConfigurationRequest.Settings.ResultKey");
	}

	@Nullable
	public String getResultKey() {
		return getStringValue("ConfigurationRequest.Settings.ResultKey", null, true);
	}

	@WorkerThread
	public int getDailySequenceId(Context context) {
		String sequenceInfo = getStringValue("ConfigurationRequest.Settings.SequenceIdInfo", null, true);
		// With nothing stored, 1 is returned and 2 is saved for the next call.
		if (sequenceInfo == null) {
			edit(context).setSequence(2).apply();
			return 1;
		}

		String[] split = sequenceInfo.split(";");
		// Example: stored "45;3" read on day 45 returns 3 and saves 4, while on day 46 it returns
		// 1 and saves 2. Only the day of year is compared, so the same day in another year also
		// matches.
		if (split.length == 2) {
			try {
				int day = Integer.parseInt(split[0]);
				int dayToday = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
				if (day == dayToday) {
					int sequence = Integer.parseInt(split[1]);
					edit(context).setSequence(sequence + 1).apply();
					return sequence;
				} else {
					edit(context).setSequence(2).apply();
					return 1;
				}
			} catch (Exception e) {
			}
		}
		// A malformed string (not two parts, or not numeric) returns 1 and leaves the stored value
		// as it was.
		return 1;
	}

	@NonNull
	static String formatSequenceInfo(int sequenceId) {
		int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		return String.format(Locale.US, "%d;%d", day, sequenceId);
	}

	public long getLastConfigCall() {
		return getLongValue("ConfigurationRequest.LastConfigCall", 0L, true);
	}
}
