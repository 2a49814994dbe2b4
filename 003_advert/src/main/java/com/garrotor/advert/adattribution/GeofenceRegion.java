/*
 * Holds one circular region (id, name, center in degrees, radius in meters, segment and priority)
 * and checks it when built, either from explicit values or from a database row. getContentValues
 * writes the same column keys that the row constructor reads, so a region round-trips through the
 * database. toGeofence turns it into a Play services geofence. equals and hashCode compare all
 * seven fields, with the floating-point ones compared bit for bit.
 */
package com.garrotor.advert.adattribution;

import android.content.ContentValues;

import com.google.android.gms.location.Geofence;

/**
 * This class represents a geofence region object.
 */
class GeofenceRegion {
    /**
     * These keys are both the database column names and the ContentValues keys, so the row
     * constructor and getContentValues must use the same set.
     */
    public static final String PARAM_ID = "id";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_LATITUDE = "latitude";
    public static final String PARAM_LONGITUDE = "longitude";
    public static final String PARAM_RADIUS = "radius";
    public static final String PARAM_SEGMENT = "segment_id";
    public static final String PARAM_PRIORITY = "priority";

    private String regionId;
    private String regionName;
    private double latitude;
    private double longitude;
    private float radius;
    private int segmentId;
    private int priority;

    /**
     * Construct a geofence region with the provided attributes.
     *
     * @param id region identifier
     * @param name region name
     * @param latitude the latitude, in degrees
     * @param longitude the longitude, in degrees
     * @param radius the radius, in meters
     * @param segment region's segment
     * @param priority region's priority
     *
     * @throws IllegalArgumentException if the region params are not valid
     */
    public GeofenceRegion(String id, String name, double latitude, double longitude, float radius,
                          int segment, int priority){
        // Validation runs before any field is assigned, so invalid input throws
        // IllegalArgumentException before any field is set.
        validate(id, latitude, longitude, radius);

        this.regionId = id;
        this.regionName = name;
        this.latitude = latitude;
        this.longitude= longitude;
        this.radius = radius;
        this.segmentId = segment;
        this.priority = priority;
    }

    // builds a region from a database row
    public GeofenceRegion(DbCursorValues row) {
        String id = row.getString(PARAM_ID, null);
        String name = row.getString(PARAM_NAME, null);
        // The -999 defaults lie outside every valid range, so a row without latitude, longitude or
        // radius fails validate instead of becoming a region at 0,0. A missing id fails through
        // its null default. A missing name stays null, and segment and priority fall back to 0.
        double latitude = row.getDouble(PARAM_LATITUDE, -999.0);
        double longitude = row.getDouble(PARAM_LONGITUDE, -999.0);
        float radius = row.getFloat(PARAM_RADIUS, -999.0f);
        int segmentId = row.getInteger(PARAM_SEGMENT, 0);
        int priority = row.getInteger(PARAM_PRIORITY, 0);

        validate(id, latitude, longitude, radius);

        this.regionId = id;
        this.regionName = name;
        this.latitude = latitude;
        this.longitude= longitude;
        this.radius = radius;
        this.segmentId = segmentId;
        this.priority = priority;
    }

    /**
     * Bounds are inclusive, so latitude 90.0 and longitude -180 pass, while latitude 90.5 throws
     * "invalid latitude: 90.5". The radius must be strictly positive, so 0.0f is rejected.
     */
    private void validate(String id, double latitude, double longitude, float radius) {
        if(id == null || id.length() == 0)
            throw new IllegalArgumentException("invalid id");

        if (latitude < -90.0 || latitude > 90.0)
            throw new IllegalArgumentException("invalid latitude: " + latitude);

        if (longitude < -180 || longitude > 180)
            throw new IllegalArgumentException("invalid longitude: " + longitude);

        if (radius <= 0.0f)
            throw new IllegalArgumentException("invalid radius: " + radius);
    }

    public String getId() {
        return this.regionId;
    }

    public String getName() {
        return this.regionName;
    }

    /**
     * Gets the latitude, in degrees.
     */
    public double getLatitude() {
        return this.latitude;
    }

    /**
     * Gets the longitude, in degrees.
     */
    public double getLongitude() {
        return this.longitude;
    }

    /**
     * Gets the radius, in meters.
     */
    public float getRadius() {
        return this.radius;
    }

    public int getSegment() {
        return this.segmentId;
    }

    public int getPriority() {
        return this.priority;
    }

    /**
     * Returns a content values representation of this region, as stored in
     * the database. The name is only included when it is set.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put(PARAM_ID, this.regionId);
        // A null name is left out of the values. When the row is read back, the row constructor's
        // null default restores it as null.
        if (this.regionName != null)
        	values.put(PARAM_NAME, this.regionName);
        values.put(PARAM_LATITUDE, this.latitude);
        values.put(PARAM_LONGITUDE, this.longitude);
        values.put(PARAM_RADIUS, this.radius);
        values.put(PARAM_SEGMENT, this.segmentId);
        values.put(PARAM_PRIORITY, this.priority);

        return values;
    }

    /**
     * The request id is the region id, so transitions reported by Play services can be matched
     * back to this region. The geofence fires on both entry and exit and never expires. Name,
     * segment and priority are not carried into it.
     */
    public Geofence toGeofence() {
        return new Geofence.Builder()
        .setRequestId(this.regionId)
        .setCircularRegion(this.latitude, this.longitude, this.radius)
        .setTransitionTypes(
                Geofence.GEOFENCE_TRANSITION_ENTER |
                Geofence.GEOFENCE_TRANSITION_EXIT)
        .setExpirationDuration(Geofence.NEVER_EXPIRE)
        .build();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Fields are combined with the multiplier 31. Each double is folded by XORing the high and
        // low 32 bits of its bit pattern, which keeps hashCode consistent with the bitwise
        // comparisons in equals.
        result = prime * result + ((regionId == null) ? 0 : regionId.hashCode());
        result = prime * result + ((regionName == null) ? 0 : regionName.hashCode());
        long temp;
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

        if (regionId == null) {
            if (other.regionId != null)
                return false;
        }
        else if (!regionId.equals(other.regionId))
            return false;

        if (regionName == null) {
            if (other.regionName != null)
                return false;
        }
        else if (!regionName.equals(other.regionName))
            return false;
        // Bit patterns are compared rather than using ==, so NaN equals NaN and 0.0 differs from
        // -0.0, matching hashCode.
        if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(other.latitude))
            return false;
        if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(other.longitude))
            return false;
        if (Float.floatToIntBits(radius) != Float.floatToIntBits(other.radius))
            return false;
        if (this.segmentId != other.segmentId)
            return false;
        if (this.priority != other.priority)
            return false;

        return true;
    }
}
