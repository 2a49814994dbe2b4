/*
 * Reads an event from a JSON string and turns it into an ACTION_INSERT intent for the calendar
 * provider. parse must run before toCalendarIntent because it fills every field that the intent
 * reads. It requires description and start, and treats end, location, summary, transparency and
 * recurrence as optional. An invalid start, end or transparency throws IllegalArgumentException,
 * and fields parsed before that point keep their new values. parseFromJson and
 * createCalendarIntent only delegate.
 */
package com.garrotor.advert.internal.mraid;

import android.content.Intent;
import android.provider.CalendarContract;

import com.garrotor.advert.internal.JsonFields;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.MissingPropertyException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEvent {

	/**
	 * Sent as the intent's title. The summary field goes into the description extra instead.
	 */
	private String description;
	private String location;
	private String summary;
	private long startMillis;
	/**
	 * Long.MIN_VALUE marks "no end given", and toCalendarIntent then leaves out the endTime extra.
	 */
	private long endMillis;
	private String transparency;
	private RecurrenceRule recurrence;
	public void parse(String json) throws JSONException, MissingPropertyException, IllegalArgumentException {

		JSONObject eventObj = new JSONObject(json);

		description = JsonFields.getRequiredString(eventObj, "description");
		location = JsonFields.getOptionalString(eventObj, "location", "");
		summary = JsonFields.getOptionalString(eventObj, "summary", "");

		// The start must match one of DATE_FORMATS, or parse throws before any later field is
		// read.
		Date startDate = parseDate(JsonFields.getRequiredString(eventObj, "start"));
		if (startDate == null) {
			throw new IllegalArgumentException("Start time is invalid");
		}
		startMillis = startDate.getTime();

		String endKey = "end";
		String timeStr = JsonFields.getOptionalString(eventObj, endKey, "");
		if (timeStr.length() > 0) {
			Date endDate = parseDate(timeStr);
			if (endDate == null) {
				throw new IllegalArgumentException("End time is invalid");
			}
			endMillis = endDate.getTime();
		} else {
			endMillis = Long.MIN_VALUE;
		}

		// Parsing transparency value
		transparency = JsonFields.getOptionalString(eventObj, "transparency", "");
		// Only "transparent" or "opaque" is accepted. The field is cleared before throwing so that
		// an invalid value does not remain stored.
		if (transparency.length() > 0 && !AdUtils.containsString(transparency, TRANSPARENCY_VALUES)) {
			transparency = "";
			throw new IllegalArgumentException("Transparency value is invalid");
		}

		// Parsing recurrence rule
		JSONObject recurrenceObj;
		// getJSONObject throws when the key is missing or is not an object, and both cases mean no
		// recurrence.
		try {
			recurrenceObj = eventObj.getJSONObject("recurrence");
		} catch (JSONException e) {
			recurrenceObj = null;
		}
		if (recurrenceObj != null) {
			RecurrenceRule rule = new RecurrenceRule();
			try {
				// Only a JSONException from the rule is absorbed here. Its
				// IllegalArgumentException and MissingPropertyException propagate out of parse.
				rule.parse(recurrenceObj);
				recurrence = rule;
			} catch (JSONException e) {
				recurrence = null;
			}
		} else {
			recurrence = null;
		}
	}

	/**
	 * Tried in order: a time with minutes only is tried first, and a time with seconds fails that
	 * pattern at the zone and then matches the second.
	 */
	private static final String[] DATE_FORMATS = {
			"yyyy-MM-dd'T'HH:mmZZZZZ",
			"yyyy-MM-dd'T'HH:mm:ssZZZZZ"
	};

	private static final String[] TRANSPARENCY_VALUES = { "transparent", "opaque" };

	private Date parseDate(String timeStr) {

		for (String pattern : DATE_FORMATS) {
			try {
				// A new formatter is created for each attempt, and the fixed locale keeps parsing
				// the same on every device.
				SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ENGLISH);
				Date date = formatter.parse(timeStr);
				if (date == null) {
					continue;
				}

				return date;
			} catch (Exception e) {
			}
		}

		return null;
	}

	public Intent toCalendarIntent() {

		Intent intent = new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event")
				.setData(CalendarContract.Events.CONTENT_URI)
				.putExtra("beginTime", startMillis)
				.putExtra("title", description);

		if (endMillis > Long.MIN_VALUE) {
			intent.putExtra("endTime", endMillis);
		}
		if (summary.length() > 0) {
			intent.putExtra("description", summary);
		}
		if (location.length() > 0) {
			intent.putExtra("eventLocation", location);
		}
		if (transparency.length() > 0) {
			// 1 marks the event as free, 0 as busy
			intent.putExtra("availability", transparency.equals("transparent") ? 1 : 0);
		}
		// A rule that renders to an empty string adds no rrule extra.
		if (recurrence != null) {
			String rrule = recurrence.toRrule();
			if (rrule.length() > 0) {
				intent.putExtra("rrule", rrule);
			}
		}

		return intent;
	}

	public void parseFromJson(String json) throws JSONException, MissingPropertyException, IllegalArgumentException {
		parse(json);
	}

	public Intent createCalendarIntent() {
		return toCalendarIntent();
	}
}
