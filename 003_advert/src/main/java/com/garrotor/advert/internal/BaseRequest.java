/*
 * Holds request fields: two id strings, a postal code and a location, and writes them through
 * Parcelable in a fixed order. It derives location age and accuracy, with sentinel values when
 * data is missing. It encodes a location into a compact string and builds device and app
 * description strings from Build and PackageManager.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public class BaseRequest implements Parcelable {
	
	private String ui;
	
	private String uis;
	
	protected Location location;
	
	protected String postal;
	
	public BaseRequest() {
		
	}
	
	protected void setUi(String ui) {
		this.ui = ui;
	}
	
	protected String getUi() {
		return this.ui;
	}
	
	protected void setUis(String uis) {
		this.uis = uis;
	}
	
	protected String getUis() {
		return this.uis;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
	
	public Location getLocation() {
		return location;
	}

	public boolean hasLocationAge() {
		// False for no location, a zero fix time, or a fix time not before now; getLocationAge
		// maps each of these to Long.MAX_VALUE.
		return location != null && location.getTime() > 0L && System.currentTimeMillis() - location.getTime() > 0L;
	}
	
	public long getLocationAge() {
		if(hasLocationAge()) {
			// Whole minutes, truncated: a fix 150000 ms old gives 2.
			return (System.currentTimeMillis() - location.getTime()) / (1000 * 60);
		} else {
			return Long.MAX_VALUE;
		}
	}
	
	public boolean hasLocationAccuracy() {
		return location != null && location.hasAccuracy();
	}
	
	public float getLocationAccuracy() {
		if(hasLocationAccuracy()) {
			return location.getAccuracy();
		} else {
			// 0.0 is returned for unknown accuracy; hasLocationAccuracy tells it apart from a real
			// reading.
			return 0.0f;
		}
	}

	public void setPostal(String postal) {
		this.postal = postal;
	}
	
	public String getPostal() {
		return postal;
	}
	
	public static String encodeLocation(Location location) {
		// Latitude then longitude, joined with no separator.
		return encodeCoordinate(location.getLatitude()) + encodeCoordinate(location.getLongitude());
	}
	
	private static String encodeCoordinate(double value) {
		// Scaled to five decimal places and truncated toward zero, then shifted left so the lowest
		// bit can carry the sign: -0.00001 becomes -1, then -2, and ~(-2) gives 1.
		int intValue = (int) (value * 1e5);
		intValue = intValue << 1;
		if (value < 0) {
			intValue = ~intValue;
		}
		
		StringBuilder builder = new StringBuilder();
		// Emits 5-bit chunks, low bits first, with 0x20 set on every chunk but the last and 63
		// added for a printable character; 0.00001 encodes to 'A' and 0.0 to '?'.
		while (intValue >= 0x20) {
			builder.append(substituteDigit((char) ((0x20 | (intValue & 0x1f)) + 63)));
			intValue >>= 5;
		}
		builder.append(substituteDigit((char) (intValue + 63)));
		
		return builder.toString();
	}
	
	/**
	 * Maps ten punctuation characters the chunk encoding can produce to digits, and passes others
	 * through, so the '@' from -0.00001 comes out as '9'.
	 */
	private static char substituteDigit(char src) {
		switch (src) {
			case '{':
				return '0';
			case '}':
				return '1';
			case '|':
				return '2';
			case '\\':
				return '3';
			case '^':
				return '4';
			case '~':
				return '5';
			case '[':
				return '6';
			case ']':
				return '7';
			case '`':
				return '8';
			case '@':
				return '9';
		}
		return src;
	}
	
	@Deprecated
	protected String getCurrentDeviceInfo(final Context context) {
		String packageName = context.getPackageName();
		String version = getAppVersion(context);
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Same rule as getDeviceInfo: maker 'foo' with model 'foo X1' or with model 'X1' gives
		// 'Foo X1'.
		String deviceInfo = model.startsWith(manufacturer) ? capitalize(model) : capitalize(manufacturer) + " " + model;
		
		return packageName + ":" + version + ":" + deviceInfo;
	}
	
	protected String getAppVersion(Context context) {
		// Returned as is when the package lookup fails.
		String version = "unknown";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return version;
	}

	protected String getDeviceInfo(Context context) {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if(model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}
	
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
	
	protected String getCurrentLibraryVersion() {
		return "3.0.1";
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ui);
		dest.writeString(uis);
		dest.writeString(postal);
		dest.writeParcelable(location, 0);
	}

	protected BaseRequest(Parcel in) {
		this.ui = in.readString();
		this.uis = in.readString();
		this.postal = in.readString();
		this.location = (Location) in.readParcelable(Location.class.getClassLoader());
	}

	public static final Parcelable.Creator<BaseRequest> CREATOR = new Parcelable.Creator<BaseRequest>() {

		@Override
		public BaseRequest createFromParcel(Parcel parcel) {
			// Always creates a plain BaseRequest; subclass fields are not read here.
			return new BaseRequest(parcel);
		}

		@Override
		public BaseRequest[] newArray(int size) {
			return new BaseRequest[size];
		}
	};
}
