package com.garrotor.advert;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.internal.Utils;

/**
 * Defines the size of the ad to request. By default it's {@link #BANNER}
 */
public enum AdSize implements Parcelable {
	/**
	 * Standard banner.
	 */
    BANNER("320x50", 320, 50),
    
    /**
     * Large banner for tablets.
     */
    TABLET_BANNER("728x90", 728, 90),

    @Deprecated
    TABLET_RECTANGLE("300x250", 300, 250),

    /**
     * Medium rectangle.
     */
    MEDIUM_RECTANGLE("300x250", 300, 250),
    /**
     * TABLET_RECTANGLE and MEDIUM_RECTANGLE both send "300x250". Ordinals are used in parcels, so
     * new constants belong at the end.
     */
    ;

    /**
     * Marker that getWidthInPixels and getHeightInPixels return unchanged instead of converting.
     */
    public static final int MATCH_PARENT = -1;

    private String adRequestValue;
    private int width;
    private int height;

    /**
     * Retrieves the value to send with the ad request.
     * @return Ad request string value
     */
    public String getAdRequestValue() {
    	return adRequestValue;
    }
    
    AdSize(String adRequestValue, int width, int height){
    	this.adRequestValue = adRequestValue;
        this.width = width;
        this.height = height;
    }

    /**
     * Must list every constant; it is maintained by hand, not derived from values().
     */
    static String[] constantNames(){
        return new String[]{
                BANNER.name(),
                TABLET_BANNER.name(),
                TABLET_RECTANGLE.name(),
                MEDIUM_RECTANGLE.name()
        };
    }

    /**
     * Gets the ad width.
     */
    public int getWidth(){
        return width;
    }

    /**
     * Gets the ad width in pixels.
     */
    public int getWidthInPixels(Context context){
        // No constant declared here uses MATCH_PARENT, so these sizes always go through
        // Utils.pixFromDip.
        if(width == MATCH_PARENT)
            return width;
        return Utils.pixFromDip(context, width);
    }

    /**
     * Gets the ad width in pixels.
     * @deprecated Use {@link #getWidthInPixels(Context)} instead
     */
    @Deprecated
    public int getAdWidth(Context context){
        return getWidthInPixels(context);
    }


    /**
     * Gets the ad height.
     */
    public int getHeight(){
        return height;
    }

    /**
     * Gets the ad height in pixels.
     */
    public int getHeightInPixels(Context context){
        if(height == MATCH_PARENT)
            return height;
        return Utils.pixFromDip(context, height);
    }

    /**
     * Gets the ad height in pixels.
     * @deprecated Use {@link #getHeightInPixels(Context)} instead
     */
    @Deprecated
    public int getAdHeight(Context context){
        return getHeightInPixels(context);
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
        dest.writeString(this.adRequestValue);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    public static final Parcelable.Creator<AdSize> CREATOR = new Creator<AdSize>() {
        @Override
        public AdSize[] newArray(int size) {
            return new AdSize[size];
        }

        @Override
        public AdSize createFromParcel(Parcel source) {
            // Overwrites the fields of the shared constant, so the parcelled values apply to every
            // use of that constant in this process.
            AdSize size = AdSize.values()[source.readInt()];
            size.adRequestValue = source.readString();
            size.width = source.readInt();
            size.height = source.readInt();
            return size;
        }
    };
}
