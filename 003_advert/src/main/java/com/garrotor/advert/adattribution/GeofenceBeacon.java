/*
 * Extends a region geofence with a beacon guid plus major and minor numbers. The cursor
 * constructor reads these extra fields from columns named by the PARAM_ constants.
 * getContentValues writes them back under the same keys, and equals and hashCode compare them on
 * top of the superclass's own comparison.
 */
package com.garrotor.advert.adattribution;

import android.content.ContentValues;

/**
 * Beacon geofence
 *
 */
public class GeofenceBeacon extends GeofenceRegion {

	private String guid;
	private int major;
	private int minor;

	/**
	 * Each key is used both to read the column in the cursor constructor and to write the value in
	 * getContentValues, so changing a name affects both directions.
	 */
	public static final String PARAM_GUID = "guid";
	public static final String PARAM_MAJOR = "major";
	public static final String PARAM_MINOR = "minor";

	public GeofenceBeacon(String id,String name, String guid, int major, int minor, double latitude, double longitude, float radius, int segment, int priority) {
		super(id, name, latitude, longitude, radius, segment, priority);

		this.guid = guid;
		this.major = major;
		this.minor = minor;
	}
	
	public GeofenceBeacon(DbCursorValues cursor) {
		super(cursor);
		
		// Absent columns leave guid null and major and minor at 0.
		this.guid = cursor.getString(PARAM_GUID, null);
		this.major = cursor.getInteger(PARAM_MAJOR, 0);
		this.minor = cursor.getInteger(PARAM_MINOR, 0);
	}		
	
	public String getGuid() {return guid;}
	
	public int getMajorNumber() {return major;}
	
	public int getMinorNumber() {return minor;}
	
	@Override
	public ContentValues getContentValues() {
		// Starts from the region's values so the beacon keys are added alongside them; a
		// superclass key with the same name would be overwritten here.
		final ContentValues cf = super.getContentValues();
		
		cf.put(PARAM_GUID, guid);
		cf.put(PARAM_MAJOR, major);
		cf.put(PARAM_MINOR, minor);
		
		return cf;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Seeded with the superclass hash so that beacons equal under equals also hash equally; a
		// null guid contributes 0.
		int result = super.hashCode();
		result = prime * result + ((guid == null) ? 0 : guid.hashCode());
		result = prime * result + major;
		result = prime * result + minor;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Runs after super.equals, so a plain region compared with a beacon still returns false
		// here.
		if (!(obj instanceof GeofenceBeacon))
			return false;
		GeofenceBeacon other = (GeofenceBeacon) obj;
		if (guid == null) {
			if (other.guid != null)
				return false;
		} else if (!guid.equals(other.guid))
			return false;
		if (major != other.major)
			return false;
		if (minor != other.minor)
			return false;
		return true;
	}


}
