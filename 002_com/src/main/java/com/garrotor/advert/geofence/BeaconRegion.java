/*
 * Extends a circular geofence region with a beacon identity made of a guid and two integers, major
 * and minor. Instances are built either from explicit values or from a database cursor row.
 * toContentValues adds the three beacon columns to the parent's row so GeofenceDatabase can store
 * them in its beacons table. Equality and hashing cover the parent fields plus these three.
 */
package com.garrotor.advert.geofence;

import android.content.ContentValues;

class BeaconRegion extends GeofenceRegion {

    public static final String GUID_COLUMN = "guid";
    public static final String MAJOR_COLUMN = "major";
    public static final String MINOR_COLUMN = "minor";

    private String guid;
    private int major;
    private int minor;

    /**
     * The facility id becomes the parent's id, so the parent validates id, coordinates and radius
     * and throws IllegalArgumentException before any beacon field is set.
     */
    public BeaconRegion(String facilityId, String name, String guid, int major, int minor, double latitude, double longitude, float radius, int segmentId, int priority) {
        super(facilityId, name, latitude, longitude, radius, segmentId, priority);

        this.guid = guid;
        this.major = major;
        this.minor = minor;
    }

    public BeaconRegion(CursorReader cursorReader) {
        super(cursorReader);

        // Defaults passed here are a null guid and 0 for major and minor. A null guid passes
        // construction, but the beacons table declares guid NOT NULL.
        this.guid = cursorReader.getString(GUID_COLUMN, null);
        this.major = cursorReader.getInteger(MAJOR_COLUMN, 0);
        this.minor = cursorReader.getInteger(MINOR_COLUMN, 0);
    }

    public String getGuid() {
        return guid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put(GUID_COLUMN, guid);
        values.put(MAJOR_COLUMN, major);
        values.put(MINOR_COLUMN, minor);
        return values;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the parent's hash so the beacon fields extend it rather than replace it.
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
        // The parent comparison runs first, so two beacons that differ only in name or radius are
        // unequal before the beacon fields are checked.
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof BeaconRegion))
            return false;
        BeaconRegion other = (BeaconRegion) obj;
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
