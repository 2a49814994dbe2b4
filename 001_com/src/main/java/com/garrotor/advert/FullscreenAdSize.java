package com.garrotor.advert;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.internal.AdUtils;

/**
 * Sizes for full-screen requests. The request value is sent as is; width and height are
 * unconverted values that the pixel getters pass to dpToPx.
 */
public enum FullscreenAdSize implements Parcelable {
	
	/**
	 * The ad size for mobile phones (320x416)
	 */
	PHONE("320x416", 320, 416),
	
	/**
	 * The ad size for tablets (703x1024)
	 */
	TABLET("703x1024", 703, 1024);
	
	private String adRequestValue;
	private int width;
	private int height;

	private FullscreenAdSize(String adRequestValue, int width, int height) {
		this.adRequestValue = adRequestValue;
		this.width = width;
		this.height = height;
	}
	
	public String getAdRequestValue() {
		return this.adRequestValue;
	}
	
	/**
	 * @return The original ad size without any dpi correction.
	 */
	public int getWidth() {
		return this.width;
	}
	
	/**
	 * A convenience method to retrieve the ad size in pixels for a given context. 
	 * 
	 * @param context Android context to resolve pixel density
	 * @return Ad width in the current context
	 */
	public int getWidthInPixels(Context context) {
		// Unlike AdSize, there is no MATCH_PARENT check here: every value goes through dpToPx.
		return AdUtils.dpToPx(context, (float) this.width);
	}

	/**
	 * @deprecated Use getWidthInPixels instead
	 * @param context Android context to resolve pixel density
	 * @return Ad width in the current context
	 */
	@Deprecated
	public int getAdWidth(Context context){
		return getWidthInPixels(context);
	}
	
	/**
	 * @return The original ad size without any dpi correction.
	 */
	public int getHeight() {
		return this.height;
	}
	
	/**
	 * A convenience method to retrieve the ad size in pixels for a given context. 
	 * 
	 * @param context Android context to resolve pixel density
	 * @return Ad height in the current context
	 */
	public int getHeightInPixels(Context context) {
		return AdUtils.dpToPx(context, (float) this.height);
	}
	
	/**
	 * @deprecated Use getHeightInPixels instead
	 * @param context Android context to resolve pixel density
	 * @return Ad height in the current context
	 */
	@Deprecated
	public int getAdHeight(Context context){
		return getHeightInPixels(context);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is ordinal, request value, width, height. It must match the read order in
		// createFromParcel.
		dest.writeInt(this.ordinal());
		dest.writeString(this.adRequestValue);
		dest.writeInt(this.width);
		dest.writeInt(this.height);
	}
	
	public final static Parcelable.Creator<FullscreenAdSize> CREATOR 
		= new Parcelable.Creator<FullscreenAdSize>() {

			@Override
			public FullscreenAdSize createFromParcel(Parcel source) {
				// An ordinal outside values() throws. The fields read next replace those of the
				// shared constant itself.
				FullscreenAdSize adSize = FullscreenAdSize.values()[source.readInt()];
				adSize.adRequestValue = source.readString();
				adSize.width = source.readInt();
				adSize.height = source.readInt();

				return adSize;
			}

			@Override
			public FullscreenAdSize[] newArray(int size) {
				return new FullscreenAdSize[size];
			}
		};
}
