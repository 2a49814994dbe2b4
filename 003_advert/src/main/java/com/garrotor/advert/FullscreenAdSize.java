package com.garrotor.advert;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.internal.Utils;

/**
 * Defines the size to be used when requesting a fullscreen ad. {@link #PHONE} is default.
 */
public enum FullscreenAdSize implements Parcelable {
	/**
	 * Size used to request phone ads
	 */
	PHONE("320x416", 320, 416),
	/**
	 * Size used to request tablet ads
	 */
	TABLET("703x1024", 703, 1024);
	
	/**
	 * Sent as the "size" parameter for splash and interstitial requests.
	 */
	private String adRequestValue;
    private int width;
    private int height;
	
	FullscreenAdSize(String adRequestValue, int width, int height) {
		this.adRequestValue = adRequestValue;
        this.width = width;
        this.height = height;
	}
	
	public String getAdRequestValue() {
		return adRequestValue;
    }

    /**
     * Gets the ad width.
     * @return Ad width
     */
    public int getWidth(){
        return width;
    }

    /**
     * Gets the ad width in pixels.
     * @return Ad width in pixels
     */
    public int getWidthInPixels(Context context){
        // Unlike AdSize, there is no MATCH_PARENT check; every value is converted.
        return Utils.pixFromDip(context, width);
    }

    /**
     * Gets the ad width in pixels.
     * @deprecated Use {@link #getWidthInPixels(Context)} instead
     * @return Ad width in pixels
     */
    @Deprecated
    public int getAdWidth(Context context){
        return getWidthInPixels(context);
    }


    /**
     * Gets the ad height.
     * @return Ad height
     */
    public int getHeight(){
        return height;
    }

    /**
     * Gets the ad height in pixels.
     * @return Ad height in pixels
     */
    public int getHeightInPixels(Context context){
        return Utils.pixFromDip(context, height);
    }

    /**
     * Gets the ad height in pixels.
     * @deprecated Use {@link #getHeightInPixels(Context)} instead
     * @return Ad height in pixels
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

    public static final Creator<FullscreenAdSize> CREATOR = new Creator<FullscreenAdSize>() {
        @Override
        public FullscreenAdSize[] newArray(int size) {
            return new FullscreenAdSize[size];
        }

        @Override
        public FullscreenAdSize createFromParcel(Parcel source) {
            // Overwrites the fields of the shared constant, so the parcelled values apply to every
            // use of that constant in this process.
            FullscreenAdSize size = FullscreenAdSize.values()[source.readInt()];
            size.adRequestValue = source.readString();
            size.width = source.readInt();
            size.height = source.readInt();
            return size;
        }
    };
}
