package com.garrotor.advert.adattribution;

import android.content.ContentValues;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geofence event information
 * 
 */
class GeofenceEvent {
	
	public enum EventType{
		ENABLE,
		DISABLE,
		START,
		END,
		ENTER,
		EXIT,
		DIAGLOC,		/** diagnostic location update */
		NOT_SUPPORTED;
		
		@Override
		public String toString() {
			// The lowercase name is the value stored and sent as the event type, for example
			// "enter" or "diagloc".
			return super.toString().toLowerCase();
		}
		
		public String getBroadcastAction(Context context) {
			// super.toString() gives the uppercase constant name, so ENTER yields the action
			// "GEOFENCE_EVENT_ENTER".
			return String.format("GEOFENCE_EVENT_%s", super.toString());
		}

	};
	
	public enum MonitoredType{
		REGION,
		BEACON,
		PLACE;
		
		@Override
		public String toString() {
			// Lowercase names such as "region", "beacon" and "place" are stored in the monitored
			// column.
			return super.toString().toLowerCase();
		}
	};
	
	public static final String KEY_ID = "id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_EVENT_TIME = "eventtime";
	public static final String KEY_MONITORED = "monitored";
	public static final String KEY_MONITORED_ID = "monitored_id";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_EXTERNAL_SOURCE = "external_source";
	public static final String KEY_EXTERNAL_ID = "external_id";
	public static final String KEY_EXTERNAL_NAME = "external_name";
	public static final String KEY_MONITORED_NAME = "monitored_name";
	public static final String KEY_MONITORED_SEGMENT_ID = "monitored_segment_id";
	private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	/**
	 * Formats with a literal 'Z', so it must stay set to UTC before each use, as formatDate does.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT_PATTERN);

	private EventType eventType;
	private Date eventTime;
	private MonitoredType monitoredType;	/** type of monitored object */
	private String monitoredId;
	private double latitude;
	private double longitude;
	private String externalSource;
	private String externalId;
	private String externalName;

	/**
	 * Local event constructor: monitored region event
	 * 
	 * @param eventType
	 * @param eventTime
	 * @param monitoredType
	 * @param monitoredId
	 */
	public GeofenceEvent(EventType eventType, Date eventTime, MonitoredType monitoredType, String monitoredId) {
		
		this.eventType = eventType;
		this.eventTime = eventTime;
		this.monitoredType = monitoredType;
		this.monitoredId = monitoredId;
		this.externalSource = null;
		this.externalId = null;
		this.externalName = null;
		// -999 lies outside every valid latitude and longitude and marks the location as not set.
		this.latitude = -999; // optional
		this.longitude = -999; // optional
	}
	
	/**
	 * External event constructor: monitored region event
	 * @param eventType
	 * @param eventTime
	 * @param externalName
	 * @param externalSource
	 * @param monitoredType
	 * @param monitoredId
	 */
	public GeofenceEvent(EventType eventType, Date eventTime, String externalName, String externalSource, MonitoredType monitoredType, String monitoredId) {
		this.eventType = eventType;
		this.eventTime = eventTime;
		this.monitoredType = monitoredType;
		this.monitoredId = monitoredId;
		this.externalSource = externalSource;
		this.externalId = null;
		this.externalName = externalName;
		// Only DIAGLOC events write coordinates, so these placeholders are never stored for this
		// constructor.
		this.latitude = -999; // optional
		this.longitude = -999; // optional
	}
	
	/**
	 * External event constructor
	 * 
	 * @param eventType
	 * @param eventTime
	 * @param externalSource
	 * @param externalId
	 * @param externalName
	 */
	public GeofenceEvent(EventType eventType, Date eventTime, String externalSource, String externalId, String externalName) {
		this.eventType = eventType;
		this.eventTime = eventTime;
		this.monitoredType = null;
		this.monitoredId = null;
		this.externalSource = externalSource;
		this.externalId = externalId;
		this.externalName = externalName;
		// No monitored type or id is set here, so toContentValues writes only the external columns
		// for this event.
		this.latitude = -999; // optional
		this.longitude = -999; // optional
	}

	/**
	 * Local event constructor
	 * 
	 * @param eventType
	 * @param eventTime 
	 * @param latitude
	 * @param longitude
	 */
	public GeofenceEvent(EventType eventType, Date eventTime, double latitude, double longitude) {
		this.eventType = eventType;
		this.eventTime = eventTime;
		this.monitoredType = null;
		this.monitoredId = null;
		this.externalSource = null;
		this.externalId = null;
		this.externalName = null;
		// Coordinates are written only when eventType is DIAGLOC; for any other type they are
		// dropped on save.
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Get event type
	 * 
	 * @return
	 */
	public EventType getEventType() {return eventType;}
	
	/**
	 * Get event time
	 * 
	 * @return
	 */
	public Date getEventTime() {return eventTime;}
	
	/**
	 * 
	 * Get monitored type
	 * 
	 * @return
	 */
	public MonitoredType getMonitoredType() {return monitoredType;}
	
	/**
	 * Get monitored id 
	 * 
	 * @return
	 */
	public String getMonitoredId() {return monitoredId;}
	
	/**
	 * Get latitude
	 * 
	 * @return
	 */
	public double getLatitude() {return latitude;}
	
	/**
	 * Get longitude
	 * 
	 * @return
	 */
	public double getLongitude() {return longitude;}
	
	/**
	 * Get external source
	 * 
	 * @return
	 */
	public String getExternalSource() {return externalSource;}
	
	/**
	 * Get external id
	 * 
	 * @return
	 */
	public String getExternalId() {return externalId;}
	
	/**
	 * Get external name
	 * 
	 * @return
	 */
	public String getExternalName() {return externalName;}
	
	/**
	 * Geofence event contents values
	 * 
	 * @return
	 */
	public ContentValues toContentValues() {
		// Columns are added only when their values are present, so readers must accept missing
		// keys.
		ContentValues values = new ContentValues();
		
		values.put(KEY_TYPE, eventType.toString());
		values.put(KEY_EVENT_TIME, formatDate(eventTime));
		
		// set monitored region params for local event
		if (monitoredType != null && monitoredId != null) {
			values.put(KEY_MONITORED, monitoredType.toString());
			values.put(KEY_MONITORED_ID, monitoredId);
		}
		
		// external
		if (externalId != null) {
			values.put(KEY_EXTERNAL_ID, externalId);
		}
		// Source and name are written together or not at all.
		if (externalSource != null && externalName != null) {
			values.put(KEY_EXTERNAL_SOURCE, externalSource);
			values.put(KEY_EXTERNAL_NAME, externalName);
		}
		
		// location 
		if (eventType == EventType.DIAGLOC) {
			values.put(KEY_LATITUDE, latitude);
			values.put(KEY_LONGITUDE, longitude);
		}
		
		return values;
	}
	
	/**
	 * Format date util
	 * 
	 * @param date
	 * @return
	 */
	private static String formatDate(Date date) {
		// Sets the zone on every call so the trailing 'Z' in the output is always accurate.
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		return DATE_FORMAT.format(date);
	}

	/**
	 * Convert db value to JSON object
	 * 
	 * @param cursor
	 * @return
	 */
	public static JSONObject toJson(DbCursorValues cursor) {
		JSONObject json = new JSONObject();
		String type = cursor.getString(KEY_TYPE, null); 
		String eventtime = cursor.getString(KEY_EVENT_TIME, null); 
		String monitored = cursor.getString(KEY_MONITORED, null); 
		String monitoredId = cursor.getString(KEY_MONITORED_ID, null); 
		String externalSource = cursor.getString(KEY_EXTERNAL_SOURCE, null); 
		String externalId = cursor.getString(KEY_EXTERNAL_ID, null);
		String externalName = cursor.getString(KEY_EXTERNAL_NAME, null);
		
		// Transform values to JSON
		try {
			json.put("type", type);
			json.put("eventtime", eventtime);
			
			// monitored
			if (monitored != null && monitoredId != null) {
				json.put("monitored", monitored);
				json.put("id", monitoredId);
				// A missing segment column yields null from getInteger, and putting null leaves
				// "segment_id" out of the JSON.
				json.put("name", cursor.getString(KEY_MONITORED_NAME, null));
				json.put("segment_id", cursor.getInteger(KEY_MONITORED_SEGMENT_ID, null));
			}
			
			// External
			if (externalId != null) {
				// This runs after the monitored block, so an external id replaces the monitored id
				// under "id".
				json.put("id", externalId);
			}
			if (externalSource != null && externalName != null) {
				// Likewise an external name replaces the monitored name under "name".
				json.put("source", externalSource);
				json.put("name", externalName);
			}
			
			// location
			if (EventType.DIAGLOC.toString().equals(type)) {
				// -999 marks a coordinate that is absent from the row.
				json.put("latitude", cursor.getDouble(KEY_LATITUDE, -999));
				json.put("longitude", cursor.getDouble(KEY_LONGITUDE, -999));
			}
			
		} catch (JSONException ex) {
		}
		
		
		return json;
	}
	
}
