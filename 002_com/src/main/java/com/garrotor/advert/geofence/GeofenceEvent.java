/*
 * Models one geofence event in one of three shapes, each set by its own constructor: a monitored
 * region or beacon id; an external source, id and name; or a DIAGLOC position. toContentValues
 * writes the columns of each complete shape, with the time as a UTC timestamp. The static toJson
 * rebuilds a JSON object from a row read through CursorReader, using the same column names plus
 * name and segment columns that toContentValues never writes.
 */
package com.garrotor.advert.geofence;

import android.content.ContentValues;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

class GeofenceEvent {
	
	/**
	 * Column keys shared by toContentValues and toJson; in the JSON, monitored_id and external_id
	 * are both written under id.
	 */
	public static final String ID 			= "id";
	public static final String TYPE 			= "type";
	public static final String EVENT_TIME 	= "eventtime";
	
	public static final String MONITORED 			= "monitored";
	public static final String MONITORED_ID 		= "monitored_id";
	public static final String LATITUDE				= "latitude";
	public static final String LONGITUDE			= "longitude";
		
	public static final String EXTERNAL_SOURCE 	= "external_source";
	public static final String EXTERNAL_ID 		= "external_id";
	public static final String EXTERNAL_NAME 	= "external_name";
	
	public static final String MONITORED_NAME = "monitored_name";
	public static final String MONITORED_SEGMENT_ID = "monitored_segment_id";

	public enum EventType {
		ENABLE,
		DISABLE,
		START,
		END,
		ENTER,
		EXIT,
		DIAGLOC;
		
		@Override
		public String toString() {
			return super.toString().toLowerCase();
		}
		
		/**
		 * Uses super.toString so the action keeps the upper-case name: END gives
		 * GEOFENCE_EVENT_END, while the stored type is end.
		 */
		public String getBroadcastAction(Context context) {
			return String.format("GEOFENCE_EVENT_%s", super.toString());
		}
	}
	
	public enum MonitoredType {
		REGION,
		BEACON;
		
		@Override
		public String toString() {
			return super.toString().toLowerCase();
		}
	}
	
	/**
	 * Literal T and Z surround the time; formatDate sets UTC before formatting so the Z suffix
	 * matches the value.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN);

	private EventType eventType;
	private Date eventTime;
	private MonitoredType monitoredType; 
	private String monitoredId;
	private String externalSource;
	private String externalId;
	private String externalName;
	private double latitude, longitude;
	
	public GeofenceEvent(EventType eventType, Date eventTime, 
			MonitoredType monitoredType, String monitoredId) {
		this.eventType = eventType;
		this.eventTime = eventTime;
		this.monitoredType = monitoredType;
		this.monitoredId = monitoredId;
		this.externalSource = null;
		this.externalId = null;
		this.externalName = null;
		// Same -999.0 default that toJson uses for absent coordinates; toContentValues writes
		// coordinates only for DIAGLOC events.
		this.latitude = -999.0;
		this.longitude = -999.0;
	}
	
	public GeofenceEvent(EventType eventType, Date eventTime, 
			String externalSource, String externalId, String externalName) {
		this.eventType = eventType;
		this.eventTime = eventTime;
		this.monitoredType = null;
		this.monitoredId = null;
		this.externalSource = externalSource;
		this.externalId = externalId;
		this.externalName = externalName;
		this.latitude = -999.0;
		this.longitude = -999.0;
	}
	
	public GeofenceEvent(EventType eventType, Date eventTime, double latitude, double longitude) {
		this.eventType = eventType;
		this.eventTime = eventTime;
		this.monitoredType = null;
		this.monitoredId = null;
		this.externalSource = null;
		this.externalId = null;
		this.externalName = null;
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public EventType getEventType() {
		return eventType;
	}

	public Date getEventTime() {
		return eventTime;
	}

	public MonitoredType getMonitoredType() {
		return monitoredType;
	}

	public String getMonitoredId() {
		return monitoredId;
	}

	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public String getExternalSource() {
		return externalSource;
	}

	public String getExternalId() {
		return externalId;
	}

	public String getExternalName() {
		return externalName;
	}
	
	/**
	 * Each optional group is written only when all its parts are non-null, so a half-filled group
	 * leaves its columns absent. E.g. an ENTER event for region r1 yields type enter, eventtime,
	 * monitored region and monitored_id r1.
	 */
	public ContentValues toContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put(TYPE, eventType.toString());
		contentValues.put(EVENT_TIME, formatDate(eventTime));
		if (monitoredType != null && monitoredId != null) {
			contentValues.put(MONITORED, monitoredType.toString());
			contentValues.put(MONITORED_ID, monitoredId);
		}
		if (externalSource != null && externalId != null && 
				externalName != null) {
			contentValues.put(EXTERNAL_SOURCE, externalSource);
			contentValues.put(EXTERNAL_ID, externalId);
			contentValues.put(EXTERNAL_NAME, externalName);
		}
		if (eventType == EventType.DIAGLOC) {
			contentValues.put(LATITUDE, latitude);
			contentValues.put(LONGITUDE, longitude);
		}
		return contentValues;
	}
	
	private static String formatDate(Date date) {
		// Set on every call because the formatter is a shared static; a time of 14:30:00.000 local
		// in a UTC+2 zone is written as T12:30:00.000Z.
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		return DATE_FORMAT.format(date);
	}

	/**
	 * Reads every column as text with null defaults and adds a group only when its key columns are
	 * non-null, like toContentValues. JSONObject.put with a null value removes the key, so a
	 * missing type or time is left out; a JSONException returns the object as built so far.
	 */
	public static JSONObject toJson(CursorReader reader) {
		JSONObject json = new JSONObject();
		String type			= reader.getString(TYPE, 			(String)null);
		String eventTime 	= reader.getString(EVENT_TIME, (String)null);
		String monitored 	= reader.getString(MONITORED, 	(String)null);
		String monitoredId 	= reader.getString(MONITORED_ID, 	(String)null);
		String externalSrc 	= reader.getString(EXTERNAL_SOURCE, (String)null);
	    String externalId 	= reader.getString(EXTERNAL_ID, 		(String)null);
		String externalName = reader.getString(EXTERNAL_NAME, 	(String)null);
		try {
			json.put(TYPE, type);
			json.put(EVENT_TIME, eventTime);
			if (monitored != null && monitoredId != null) {
				json.put(MONITORED, monitored);
				json.put("id", monitoredId);
				json.put("name", reader.getString(MONITORED_NAME, (String)null));
			    json.put("segment_id", reader.getInteger(MONITORED_SEGMENT_ID, (Integer)null));
			}
			if (externalSrc != null && externalId != null && externalName != null) {
				json.put("source", externalSrc);
				json.put("id", externalId);
				json.put("name", externalName);
			}
			// Compared with the lower-case string, the form toContentValues stores.
			if (EventType.DIAGLOC.toString().equals(type)) {
				json.put(LATITUDE, reader.getDouble(LATITUDE, -999.0));
				json.put(LONGITUDE, reader.getDouble(LONGITUDE, -999.0));
			}
		} catch (JSONException e) {}
		return json;
	}

}
