/*
 * Holds one circular geofence: an id, an optional name, the centre coordinates, a radius, a
 * segment id and a priority. Values are checked when the object is built, whether they are given
 * directly or read from a database row through CursorReader. A region can be written back as
 * ContentValues for GeofenceDatabase or turned into a Play services Geofence. equals and hashCode
 * cover every field, and doubles and floats are compared by their bit patterns.
 */
package com.garrotor.advert.geofence;

import android.content.ContentValues;

import com.google.android.gms.location.Geofence;

class GeofenceRegion {

    /**
     * These column names are shared with GeofenceDatabase's CREATE statements and with
     * BeaconRegion, so renaming one changes the schema.
     */
    public static final String ID_COLUMN = "id";
    public static final String NAME_COLUMN = "name";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String RADIUS_COLUMN = "radius";
    public static final String SEGMENT_ID_COLUMN = "segment_id";
    public static final String PRIORITY_COLUMN = "priority";

    private String id;
    private String name;
    private double latitude;
    private double longitude;
    private float radius;
    private int segmentId;
    private int priority;

    public GeofenceRegion(String id, String name, double latitude, double longitude, float radius, int segmentId, int priority) {
        validate(id, latitude, longitude, radius);

        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.segmentId = segmentId;
        this.priority = priority;
    }

    /**
     * Values are read into locals and validated before any field is assigned, so a bad row throws
     * IllegalArgumentException without leaving a half-filled object. The -999 defaults lie outside
     * every accepted range, so a coordinate or radius that comes back as the default fails
     * validation instead of producing a region.
     */
    public GeofenceRegion(CursorReader cursorReader) {
        String name;
        String id;
        double latitude;
        double longitude;
        float radius;
        int segmentId;
        int priority;

        id = cursorReader.getString(ID_COLUMN, null);
        name = cursorReader.getString(NAME_COLUMN, null);
        latitude = cursorReader.getDouble(LATITUDE_COLUMN, -999);
        longitude = cursorReader.getDouble(LONGITUDE_COLUMN, -999);
        radius = cursorReader.getFloat(RADIUS_COLUMN, -999);
        segmentId = cursorReader.getInteger(SEGMENT_ID_COLUMN, 0);
        priority = cursorReader.getInteger(PRIORITY_COLUMN, 0);

        validate(id, latitude, longitude, radius);

        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.segmentId = segmentId;
        this.priority = priority;
    }

    /**
     * Latitude must lie in -90 to 90 and longitude in -180 to 180, both inclusive, and the radius
     * must be above zero. For example, radius 0 or latitude 90.5 throws. A null or zero-length id
     * also throws. Checking stops at the first failure.
     */
    private void validate(String id, double latitude, double longitude, float radius) {
        if (id == null || id.length() == 0) {
            throw new IllegalArgumentException("invalid id");
        }

        if (latitude < -90.0 || latitude > 90.0) {
            throw new IllegalArgumentException("invalid latitude: " + latitude);
        } else if (longitude < -180.0 || longitude > 180.0) {
            throw new IllegalArgumentException("invalid longitude: " + longitude);
        } else if (radius <= 0) {
            throw new IllegalArgumentException("invalid radius: " + radius);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public int getSegmentId() {
        return segmentId;
    }

    public int getPriority() {
        return priority;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(ID_COLUMN, id);
        // A null name is left out of the values, so the column stays NULL on insert.
        if (name != null) {
            values.put(NAME_COLUMN, name);
        }
        values.put(LATITUDE_COLUMN, latitude);
        values.put(LONGITUDE_COLUMN, longitude);
        values.put(RADIUS_COLUMN, radius);
        values.put(SEGMENT_ID_COLUMN, segmentId);
        values.put(PRIORITY_COLUMN, priority);
        return values;
    }

    /**
     * The Geofence carries the region id as its request id. It fires on both enter and exit and
     * never expires.
     */
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(this.id)
                .setCircularRegion(this.latitude, this.longitude, this.radius)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        long temp;
        // The 64-bit pattern is folded into 32 bits by xoring its high and low halves. This
        // matches equals, which also compares bit patterns, so 0.0 and -0.0 both hash and compare
        // as different.
        temp = Double.doubleToLongBits(latitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + Float.floatToIntBits(radius);
        result = prime * result + segmentId;
        result = prime * result + priority;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof GeofenceRegion))
            return false;
        GeofenceRegion other = (GeofenceRegion) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(other.latitude))
            return false;
        if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(other.longitude))
            return false;
        if (Float.floatToIntBits(radius) != Float.floatToIntBits(other.radius))
            return false;
        if (segmentId != other.segmentId)
            return false;
        if (priority != other.priority)
            return false;
        return true;
    }
}
