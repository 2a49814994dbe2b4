package com.garrotor.advert.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>
 * Base request object for SDK requests.
 * </p>
 */
public abstract class BaseRequest implements Parcelable {

    /**
     * request identifier.
     */
    private String requestId;

    /**
     * the client's device id
     */
    private String deviceId;

    /**
     * the client's postal code
     */
    protected String postalCode;

    /**
     * the location set for this request
     */
    protected Location location;

    /**
     * true once the location was set explicitly through setLocation
     */
    protected boolean locationOverridden;

    protected void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    protected String getRequestId() {
        return this.requestId;
    }

    void setDeviceId(String deviceId) {
        this.deviceId=deviceId;
    }

    protected String getDeviceId() {
        return this.deviceId;
    }

    /**
     * Sets the advertising id, sent as "ui" (the request id).
     */
    public void setUi(String ui) {
        setRequestId(ui);
    }

    /**
     * Sets the source of the advertising id, sent as "uis" (the device id).
     */
    public void setUis(String uis) {
        setDeviceId(uis);
    }


    /**
     * Sets a custom location for this request and marks the location as overridden.
     *
     * @param location custom location
     */
    public void setLocation(Location location) {
        this.locationOverridden = true;
        this.location = location;
    }

    /**
     * Returns the location if it is set
     *
     * @return the location set for this request
     */
    public Location getLocation() {
        return this.location;
    }


    /**
     * True only when the location has a positive timestamp strictly before now. No upper bound on
     * age is applied here.
     */
    protected boolean isLocationRecent() {
        boolean locationRecent = false;
        if (this.location != null) {
            long locationTime = this.location.getTime();
            // Ignore locations without a time or with a time that is not in the past
            if (locationTime > 0 && System.currentTimeMillis() - locationTime > 0) {
                locationRecent = true;
            }
        }
        return locationRecent;
    }
    /**
     * Whole minutes since the fix, truncated: 150000 ms gives 2. Long.MAX_VALUE when
     * isLocationRecent is false, so an unusable location compares as oldest.
     */
    protected long getLocationAgeMinutes() {
        return isLocationRecent()? (System.currentTimeMillis() - this.location.getTime()) / 60000 : Long.MAX_VALUE;
    }

    protected boolean hasLocationAccuracy() {
        return this.location != null && this.location.hasAccuracy();
    }
    /**
     * 0 when no accuracy is available, which cannot be told apart from a real 0. Check
     * hasLocationAccuracy first.
     */
    protected float getLocationAccuracy() {
        return hasLocationAccuracy()? this.location.getAccuracy(): 0f;
    }

    /**
     * Sets the user's postal code.
     *
     * @param postal postal code
     */
    public void setPostal(String postal) {
        this.postalCode = postal;
    }

    /**
     * Returns the postal code if it is set
     *
     * @return the already set postal code
     */
    public String getPostal() {
        return this.postalCode;
    }

    /** Encode a location into a string
     *
     * @param location
     *            The {@link android.location.Location} Location whose values
     *            are to be encoded (assumed to be non-null)
     * @return String
     */
    public static String encodeLocation(Location location) {
        final double latitude = location.getLatitude(), longitude = location
                .getLongitude();

        // Latitude then longitude with no separator. Each coordinate's last group lacks the 0x20
        // flag, and that marks where it ends.
        return encodeCoordinate(latitude) + encodeCoordinate(longitude);

    }

    /**
     * Five-decimal fixed point, truncated toward zero, with the sign kept in the lowest bit
     * (negative values are bit-inverted). It is emitted as 5-bit groups, lowest first, each plus
     * 0x3f, with 0x20 set on every group except the last. Example: 1.0 gives 200000, which splits
     * into groups 0, 10, 3, 6 and encodes as "_ibE".
     */
    private static String encodeCoordinate(double coord) {
        // Multiply the coordinate by 100000, truncate it
        // and shift left by one bit
        int coordI = ((int) (coord * 100000.0)) << 0x1;

        // The coordinate is negative
        if (coord < 0x0)
            coordI = ~coordI;

        StringBuilder buffer = new StringBuilder();
        while (coordI >= 0x20) {
            // Encode the least significant bits first
            buffer.append(normalizeChar((char) ((0x20 | (coordI & 0x1f)) + 0x3f)));
            coordI >>= 0x5;
        }

        buffer.append(normalizeChar((char) (coordI + 0x3f)));

        return buffer.toString();
    }

    /**
     * Replaces ten characters with the digits '0' to '9'. The encoder only emits 0x3f to 0x7e,
     * never a digit, so the mapping stays one-to-one.
     */
    private static char normalizeChar(char c) {
        switch (c) {
            case 0x5d: // ]
                return 0x37;
            case 0x5b: // [
                return 0x36;
            case 0x7b: // {
                return 0x30;
            case 0x7d: // }
                return 0x31;
            case 0x7c: // |
                return 0x32;
            case 0x5c: // \
                return 0x33;
            case 0x5e: // ^
                return 0x34;
            case 0x7e: // ~
                return 0x35;
            case 0x60: // `
                return 0x38;
            case 0x40: // @
                return 0x39;
            default:
                return c;
        }
    }

    /**
     * @param context Package manager will be used to build up user agent string
     */
    @Deprecated
    protected String buildUserAgent(Context context)
    {
        // Format is package:versionName:device, with the device part built the same way as
        // getDeviceName.
        final String appVersion = getAppVersion(context);
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;

        final String deviceModel = model.startsWith(manufacturer)
                ? capitalize(model)
                : capitalize(manufacturer) + " " + model;

        return new StringBuilder()
                .append(context.getPackageName())
                .append(":")
                .append(appVersion)
                .append(":")
                .append(deviceModel)
                .toString();
    }

    protected String getAppVersion(Context context)
    {
        String result = null;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            result = packageInfo.versionName;
        } catch (Exception e) {
            // Any failure here yields "unknown" instead of an exception.
            result = "unknown";
        }
        return result;
    }

    protected String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The case-sensitive prefix test keeps the manufacturer from appearing twice when the
        // model already starts with it.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character is upper-cased; null or empty gives an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Returns the SDK's current version
     * @return the SDK version name
     */
    protected String getSdkVersion()
    {
        return "3.8.2";
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the Parcel constructor's read order exactly, or restored
        // requests get shuffled fields.
        dest.writeString(this.requestId);
        dest.writeString(this.deviceId);
        dest.writeString(this.postalCode);
        dest.writeParcelable(this.location, flags);
        dest.writeByte(this.locationOverridden ? (byte) 1 : (byte) 0);
    }

    protected BaseRequest() {
    }

    /**
     * Reads in the order writeToParcel writes. A subclass's own fields must come after these in
     * both directions.
     */
    protected BaseRequest(Parcel in) {
        this.requestId = in.readString();
        this.deviceId = in.readString();
        this.postalCode = in.readString();
        this.location = in.readParcelable(Location.class.getClassLoader());
        this.locationOverridden = in.readByte() != 0;
    }
}
