/*
 * Parses an event's recurrence object and renders it as an iCalendar RRULE string. parse sets the
 * frequency and interval, and fills only the day or month lists that belong to that frequency.
 * toRrule reads those fields afterwards. An empty or missing frequency means no rule, and toRrule
 * then returns "". Invalid values throw IllegalArgumentException from parse.
 */
package com.garrotor.advert.internal.mraid;

import android.util.SparseBooleanArray;

import com.garrotor.advert.internal.JsonFields;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.MissingPropertyException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class RecurrenceRule {

	/**
	 * Set by parse. It holds one of FREQUENCIES, or "" when no rule was given.
	 */
	private String frequency;
	/**
	 * -1 means no INTERVAL part is written.
	 */
	private int interval;
	/**
	 * Each list stays null unless parse read a non-empty array for it.
	 */
	private List<String> weekDays;
	private List<String> monthDays;
	private List<String> monthsOfYear;
	private List<String> yearDays;

	private static final String[] FREQUENCIES = { "daily", "weekly", "monthly", "yearly" };

	void parse(JSONObject recurrenceObj) throws JSONException, MissingPropertyException, IllegalArgumentException {

		frequency = JsonFields.getOptionalString(recurrenceObj, "frequency", "");
		if (frequency.length() > 0) {
			if (!AdUtils.containsString(frequency, FREQUENCIES)) {
				frequency = "";
				throw new IllegalArgumentException("Frequency value is invalid");
			}

			try {
				// A value that cannot be read as an int becomes an IllegalArgumentException,
				// matching the other validation errors.
				interval = JsonFields.getOptionalInt(recurrenceObj, "interval", -1);
			} catch (JSONException e) {
				throw new IllegalArgumentException("Invalid interval value");
			}

			// Only the arrays that belong to the chosen frequency are read, and "daily" reads
			// none.
			switch (frequency) {
			case "weekly":
				int[] daysInWeek = JsonFields.getIntArray(recurrenceObj, "daysInWeek");
				if (daysInWeek.length > 0) {
					weekDays = dayNames(daysInWeek);
				}
				break;

			case "monthly":
				int[] daysInMonth = JsonFields.getIntArray(recurrenceObj, "daysInMonth");
				if (daysInMonth.length > 0) {
					// Day numbers from -31 to 31 excluding 0; in RRULE, negative values count back
					// from the end of the month.
					monthDays = numericValues(daysInMonth, -31, 31, false);
				}
				break;

			case "yearly":
				int[] daysInYear = JsonFields.getIntArray(recurrenceObj, "daysInYear");
				if (daysInYear.length > 0) {
					yearDays = numericValues(daysInYear, -366, 366, false);
				}
				int[] monthsInYear = JsonFields.getIntArray(recurrenceObj, "monthsInYear");
				if (monthsInYear.length > 0) {
					monthsOfYear = numericValues(monthsInYear, 1, 12, false);
				}
				break;
			}
		}
	}

	/**
	 * Rejects any value outside [minValue, maxValue], and rejects 0 unless canBeZero is set.
	 * Duplicates are dropped while first-seen order is kept: [3,-1,3] gives ["3","-1"], and [0]
	 * throws.
	 */
	private List<String> numericValues(int[] input, int minValue, int maxValue, boolean canBeZero) {

		List<String> output = new ArrayList<>();
		SparseBooleanArray usedValues = new SparseBooleanArray();
		for (int value : input) {
			if (value < minValue || value > maxValue || (value == 0 && !canBeZero)) {
				throw new IllegalArgumentException("Invalid value: " + value);
			}
			if (!usedValues.get(value)) {
				output.add(String.valueOf(value));
				usedValues.put(value, true);
			}
		}

		return output;
	}

	/**
	 * Maps 0 to 6 onto SU through SA and drops repeats, so [1,3,1] gives ["MO","WE"]. Any other
	 * number throws.
	 */
	private List<String> dayNames(int[] numbers) throws IllegalArgumentException {

		String[] DAY_NAMES = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

		List<String> output = new ArrayList<>();
		SparseBooleanArray usedNumbers = new SparseBooleanArray();
		for (int number : numbers) {
			if (number < 0 || number >= DAY_NAMES.length) {
				throw new IllegalArgumentException("Invalid day number: " + number);
			}
			if (!usedNumbers.get(number)) {
				output.add(DAY_NAMES[number]);
				usedNumbers.put(number, true);
			}
		}

		return output;
	}

	/**
	 * Each part ends with ';'. For example, weekly with interval 2 and days [1,3] gives
	 * "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;".
	 */
	String toRrule() {

		if (frequency.length() == 0) {
			return "";
		}

		StringBuilder builder = new StringBuilder();

		switch (frequency) {
		case "daily":
			builder.append("FREQ=DAILY;");
			appendInterval(builder);
			break;

		case "weekly":
			builder.append("FREQ=WEEKLY;");
			appendInterval(builder);
			String byDay = buildPart("BYDAY", weekDays);
			if (byDay != null) {
				builder.append(byDay);
			}
			break;

		case "monthly":
			builder.append("FREQ=MONTHLY;");
			appendInterval(builder);
			String byMonthDay = buildPart("BYMONTHDAY", monthDays);
			if (byMonthDay != null) {
				builder.append(byMonthDay);
			}
			break;

		case "yearly":
			builder.append("FREQ=YEARLY;");
			appendInterval(builder);
			String byYearDay = buildPart("BYYEARDAY", yearDays);
			if (byYearDay != null) {
				builder.append(byYearDay);
			}
			String byMonth = buildPart("BYMONTH", monthsOfYear);
			if (byMonth != null) {
				builder.append(byMonth);
			}
			break;
		}

		return builder.toString();
	}

	/**
	 * Returns null for a missing or empty list, so no bare "KEY=;" part is written. Otherwise
	 * values are joined with commas, as in "BYMONTH=1,6;".
	 */
	private String buildPart(String key, List<String> values) {

		if (values == null || values.isEmpty()) {
			return null;
		}

		StringBuilder builder = new StringBuilder();

		builder.append(key).append("=");

		int size = values.size();
		int i = 0;
		for (String value : values) {
			builder.append(value);
			if (i < size - 1) {
				builder.append(",");
			}
			i++;
		}
		builder.append(";");

		return builder.toString();
	}

	/**
	 * Writes INTERVAL only when parse read a value of 0 or more.
	 */
	private void appendInterval(StringBuilder builder) {
		if (interval > -1) {
			builder.append("INTERVAL=").append(interval).append(";");
		}
	}
}
