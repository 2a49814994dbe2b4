package com.garrotor.advert.internal.mraid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.JsonFields;
import com.garrotor.advert.internal.MissingPropertyException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses calendar events and turns them into a calendar insert intent.
 */
public class CalendarEvent {

    /**
     * Only these transparency strings are accepted; createCalendarIntent maps "transparent" to
     * free and the other to busy.
     */
    private static final String[] transparencyValues = {"transparent", "opaque"};

    private String title;
    private String location;
    private String description;
    private String transparency;
    private long beginTime;
    private long endTime;
    private RecurrenceRule recurrence;

    /**
     * Parses the JSON received from the application
     * @param jsonEventData The JSON data received from the application
     * @throws JSONException There was an error parsing JSON data
     * @throws MissingPropertyException One of the properties is missing
     * @throws IllegalArgumentException One of the properties contains an invalid value
     */
    public void parseFromJson(String jsonEventData) throws JSONException, MissingPropertyException, IllegalArgumentException {
        // The title is read from the "description" key and the event description from "summary".
        // Only "description" and "start" are required.
        JSONObject json = new JSONObject(jsonEventData);
        title = JsonFields.getString(json, "description");
        location = JsonFields.getStringOrDefault(json, "location", "");
        description = JsonFields.getStringOrDefault(json, "summary", "");
        Date start = parseDate(JsonFields.getString(json, "start"));
        if (start == null) {
            throw new IllegalArgumentException("Start time is invalid");
        }
        beginTime = start.getTime();
        String endString = JsonFields.getStringOrDefault(json, "end", "");
        if (endString.length() > 0) {
            Date end = parseDate(endString);
            if (end == null) {
                throw new IllegalArgumentException("End time is invalid");
            }
            endTime = end.getTime();
        } else {
            // Long.MIN_VALUE marks a missing end time, and createCalendarIntent then leaves the
            // end extra out.
            endTime = Long.MIN_VALUE;
        }
        transparency = JsonFields.getStringOrDefault(json, "transparency", "");
        if ((transparency.length() > 0) && !AdUtils.contains(transparency, transparencyValues)) {
            // Cleared before throwing so the rejected value is never put into the intent.
            transparency = "";
            throw new IllegalArgumentException("Transparency value is invalid");
        }
        // Only JSONException is swallowed here, so a missing or malformed recurrence leaves the
        // event without one. MissingPropertyException or IllegalArgumentException from the rule
        // still fail the whole parse.
        try {
            JSONObject r = json.getJSONObject("recurrence");
            RecurrenceRule recurrenceRule = new RecurrenceRule();
            try {
                recurrenceRule.parseJson(r);
                recurrence = recurrenceRule;
            } catch (JSONException e) {
                // Recurrence could not be parsed, ignore it
                recurrence = null;
            }
        } catch (JSONException e) {
            // Recurrence data is absent (optional property)
            recurrence = null;
        }
    }

    /**
     * Parses a date string in two different formats. If one format fails, then the second is used.
     * @param dateString The date string to be parsed
     * @return The parsed date or null if neither of the formats is able to parse the given string
     */
    private Date parseDate(String dateString) {
        Date date = null;
        // Tried in order, minutes-only first, then with seconds. A new formatter per attempt means
        // none is shared between calls, and Locale.ENGLISH keeps parsing independent of the device
        // locale.
        for (String fmt : new String[]{"yyyy-MM-dd'T'HH:mmZZZZZ", "yyyy-MM-dd'T'HH:mm:ssZZZZZ"}) {
            try {
                date = new SimpleDateFormat(fmt, Locale.ENGLISH).parse(dateString);
                if (date != null) {
                    break;
                }
            } catch (ParseException e) {
                // format not matching; ignore the exception
            }
        }
        return date;
    }

    /**
     * Creates an intent to open a new event in the device's native calendar
     * @return A new intent configured with the information extracted by the parseFromJson method or null if the SDK version is less than 14
     */
    @SuppressLint("NewApi")
    public Intent createCalendarIntent() {
        // CalendarContract is only available from API level 14
        if (Build.VERSION.SDK_INT < 14) {
            // Callers must handle a null intent on these versions.
            return null;
        }
        Intent googleIntent = new Intent(Intent.ACTION_INSERT)
            .setType("vnd.android.cursor.item/event")
            .setData(Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
            .putExtra(Events.TITLE, title);
        if (endTime > Long.MIN_VALUE) {
            googleIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
        }
        if (description.length() > 0) {
            googleIntent.putExtra(Events.DESCRIPTION, description);
        }
        if (location.length() > 0) {
            googleIntent.putExtra(Events.EVENT_LOCATION, location);
        }
        if (transparency.length() > 0) {
            // Any accepted value other than "transparent" means busy.
            googleIntent.putExtra(Events.AVAILABILITY, transparency.equals("transparent") ? Events.AVAILABILITY_FREE : Events.AVAILABILITY_BUSY);
        }
        if (recurrence != null) {
            String rrule = recurrence.toRrule();
            // An empty rule means the recurrence had no frequency, so no RRULE extra is added.
            if (rrule.length() > 0) {
                googleIntent.putExtra(Events.RRULE, rrule);
            }
        }
        return googleIntent;
    }
}
