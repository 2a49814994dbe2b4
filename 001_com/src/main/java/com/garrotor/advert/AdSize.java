package com.garrotor.advert;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.internal.AdUtils;

/**
 * Verve SDK valid ad sizes.
 */
public enum AdSize implements Parcelable {
	
	/**
	 * A 320x50 ad size
	 */
	BANNER("320x50", 320, 50),
	/**
	 * A 728x90 ad size
	 */
	TABLET_BANNER("728x90", 728, 90),
	
	/**
	 * @deprecated Use MEDIUM_RECTANGLE instead. It has the same ad size "300x250".
	 */
	@Deprecated 
	TABLET_RECTANGLE("300x250", 300, 250),
	
	/**
	 * A 300x250 ad size.
	 */
	MEDIUM_RECTANGLE("300x250", 300, 250),

	/**
	 * Sends the same request value as BANNER. Only the layout width differs: it fills the parent.
	 */
	BANNER_FULL_WIDTH("320x50", -1, 50),

	/**
	 * Sends the same request value as TABLET_BANNER, filling the parent's width.
	 */
	TABLET_BANNER_FULL_WIDTH("728x90", -1, 90);
	
	/**
	 * Sentinel for a dimension that fills the parent. The pixel getters pass it through without
	 * density conversion.
	 */
	public static final int MATCH_PARENT = -1;
			
	private String adRequestValue;
	private int width;
	private int height;

	/**
	 * Constructor. Only to be used internally
	 * @param adRequestValue The request format
	 * @param width Ad width
	 * @param height Ad height
	 */
	private AdSize(String adRequestValue, int width, int height) {
		this.adRequestValue = adRequestValue;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * @return The ad size representation in the format ad server wants
	 */
	public String getAdRequestValue() {
		return this.adRequestValue;
	}
	
	/**
	 * The names are listed by hand in declaration order. They do not follow added or renamed
	 * constants automatically.
	 */
	static String[] getAttributeOptions() {
		return new String[] { "BANNER", "TABLET_BANNER", "TABLET_RECTANGLE", "MEDIUM_RECTANGLE" };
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
		
		// MATCH_PARENT (-1) is returned as is, because converting it would produce a meaningless
		// negative size. Every other width goes through AdUtils.dpToPx.
		return this.width == MATCH_PARENT ? 
				MATCH_PARENT : 
				AdUtils.dpToPx(context, (float) this.width);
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
		
		return this.height == MATCH_PARENT ? 
				MATCH_PARENT : 
				AdUtils.dpToPx(context, (float) this.height);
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
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// Writes ordinal, request value, width and height in that order. createFromParcel reads
		// them back in the same order, so both methods must change together.
		dest.writeInt(this.ordinal());
		dest.writeString(this.adRequestValue);
		dest.writeInt(this.width);
		dest.writeInt(this.height);
	}
	
	public final static Parcelable.Creator<AdSize> CREATOR 
		= new Parcelable.Creator<AdSize>() {

			@Override
			public AdSize createFromParcel(Parcel source) {
				
				// The ordinal selects an existing constant. An ordinal outside values() throws
				// ArrayIndexOutOfBoundsException. The values read next overwrite that constant's
				// fields, which every user of the enum in this process shares.
				AdSize adSize = AdSize.values()[source.readInt()];
				adSize.adRequestValue = source.readString();
				adSize.width = source.readInt();
				adSize.height = source.readInt();
				
				return adSize;
		}

		@Override
		public AdSize[] newArray(int size) {
			return new AdSize[size];
		}
	};
}
