package com.garrotor.advert.mediation;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;
import com.garrotor.advert.internal.Logger;

import java.util.Hashtable;
import java.util.Map;

public class VerveExtras implements Parcelable {

	/**
	 * Key under which the extras are stored in the custom event Bundle. It must match the label
	 * used when the extras are set.
	 */
	public static final String EXTRAS_LABEL = "Verve Ad Network";

	private Category category;
	private int displayBlockId;
	private String partnerModuleId;
	private boolean limitUserTrackingEnabled = false;
	private String dguid;
	private String deviceIp;
	/**
	 * customParameters always starts as a map and is never replaced except by unparcelling.
	 * extraInfoParams stays null until it is set.
	 */
	private Hashtable<String, String> customParameters = new Hashtable<String, String>();
	private Hashtable<String, String> extraInfoParams;

	private String partnerKeyword;
	private String position;
	private String postal;
	private Location location;

	/**
	 * Instances are created through emptyExtras(), a subclass, or the Parcel constructor.
	 */
	protected VerveExtras() {

	}

	/**
	 * Creates an empty VerveExtras.
	 * 
	 * @return An empty VerveExtras object.
	 */
	public static VerveExtras emptyExtras() {
		return new VerveExtras();
	}

	/**
	 * Returns the partner keyword that was set.
	 * 
	 * @return The partner keyword set with setPartnerKeyword().
	 */
	public String getPartnerKeyword() {
		return partnerKeyword;
	}

	/**
	 * Returns the category that was set.
	 * 
	 * @return The category set with setCategory().
	 */
	public Category getCategory() {
		return category;
	}

	/**
	 * Set the category. Required.
	 */
	public void setCategory(Category category) {
		this.category = category;
	}

	/**
	 * Gets the display block id.
	 * 
	 * @return Display block id.
	 */
	public int getDisplayBlockId() {
		return displayBlockId;
	}

	/**
	 * Set the display block id. Only values greater than 0 are passed to the request. Not required.
	 */
	public void setDisplayBlockId(int displayBlockId) {
		this.displayBlockId = displayBlockId;
	}

	/**
	 * Set the partner keyword. Required.
	 */
	public void setPartnerKeyword(String partnerKeyword) {
		this.partnerKeyword = partnerKeyword;
	}

	/**
	 * Get the partner module id.
	 * 
	 * @return partner module id.
	 */
	public String getPartnerModuleId() {
		return partnerModuleId;
	}

	/** 
	 * Set the partner module id. Not required.
	 */
	public void setPartnerModuleId(String partnerModuleId) {
		this.partnerModuleId = partnerModuleId;
	}

	/**
	 * Return whether user tracking is limited.
	 * 
	 * @return true if user tracking is limited, false otherwise.
	 */
	public boolean isLimitUserTrackingEnabled() {
		return limitUserTrackingEnabled;
	}

	/**
	 * Set whether user tracking should be limited. Not required.
	 */
	public void setLimitUserTrackingEnabled(boolean limitUserTrackingEnabled) {
		this.limitUserTrackingEnabled = limitUserTrackingEnabled;
	}

	/**
	 * Return the DGUID.
	 * 
	 * @return DGUID
	 */
	public String getDguid() {
		return dguid;
	}

	/**
	 * Sets the DGUID. Not required.
	 * 
	 * @param dguid
	 *            The DGUID optionally including the MD5 plus underscore.
	 */
	public void setDguid(String dguid) {
		this.dguid = dguid;
	}

	/**
	 * Get the IP address that was set.
	 * 
	 * @return IP address.
	 */
	public String getDeviceIp() {
		return deviceIp;
	}

	/**
	 * Set the IP address of the user's device. Not required.
	 */
	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	/**
	 * Returns extra info parameters.
	 * 
	 * @return Extra info parameters.
	 */
	public Hashtable<String, String> getExtraInfoParams() {
		return extraInfoParams;
	}

	/**
	 * Add custom parameters. Not required.
	 * 
	 * @return true when parameter was added.
	 */
	public boolean addCustomParameter(String key, String value) {
		// Keys that AdRequest reports as reserved are rejected. A repeated key overwrites the
		// earlier value. A null value makes Hashtable.put throw NullPointerException.
		if (AdRequest.isValidCustomKey(key)) {
			customParameters.put(key, value);
			return true;
		} else {
			Logger.logWarning("Custom key/value pair was not added. Key \"" + key + "\" is already in use by the SDK.");
			return false;
		}
	}

	/**
	 * Set extra info parameters. Not required.
	 */
	public void setExtraInfoParams(Hashtable<String, String> extraInfoParams) {
		this.extraInfoParams = extraInfoParams;
	}

	/**
	 * Return the position.
	 * @return position.
	 */
	public String getPosition() {
		return position;
	}

	/**
	 * Set the position. Not required.
	 */
	public void setPosition(String position) {
		this.position = position;
	}

	/**
	 * Return the postal code.
	 * @return postal code.
	 */
	public String getPostal() {
		return postal;
	}

	/**
	 * Set the user's zip / postal code. Not required.
	 */
	public void setPostal(String postal) {
		this.postal = postal;
	}

	/**
	 * Return the location.
	 * @return location.
	 */
	public Location getLocation() {
		return location;
	}

	/**
	 * Set the location. Not required.
	 */
	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * Only fields that were set are copied. displayBlockId is copied only when it is above 0, so
	 * the default 0 means unset. The tracking flag is always copied. partnerKeyword is not part of
	 * the request.
	 */
	public AdRequest createAdRequest() {
		AdRequest adRequest = new AdRequest();
		if (category != null) {
			adRequest.setCategory(category);
		}
		if (displayBlockId > 0) {
			adRequest.setDisplayBlockId(displayBlockId);
		}
		if (partnerModuleId != null) {
			adRequest.setPartnerModuleId(partnerModuleId);
		}

		adRequest.setLimitUserTrackingEnabled(limitUserTrackingEnabled);

		if (dguid != null) {
			adRequest.setDguid(dguid);
		}
		if (deviceIp != null) {
			adRequest.setDeviceIp(deviceIp);
		}
		if (customParameters.size() > 0) {
			// Hashtable iteration order is unspecified, so parameters are added in no fixed order.
			for (Map.Entry<String, String> entry : customParameters.entrySet()) {
				adRequest.addCustomParameter(entry.getKey(), entry.getValue());
			}
		}
		if (extraInfoParams != null) {
			adRequest.setExtraInfoParams(extraInfoParams);
		}
		if (position != null) {
			adRequest.setPosition(position);
		}
		if (postal != null) {
			adRequest.setPostal(postal);
		}
		if (location != null) {
			adRequest.setLocation(location);
		}

		return adRequest;
	}

	/**
	 * 0 because no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields must be written in exactly the order the Parcel constructor reads them. Adding or
		// reordering a field needs the same change in both places.
		dest.writeByte(limitUserTrackingEnabled ? (byte) 1 : (byte) 0);
		dest.writeInt(this.displayBlockId);
		dest.writeString(this.partnerKeyword);
		dest.writeString(this.partnerModuleId);
		dest.writeString(this.dguid);
		dest.writeString(this.deviceIp);
		dest.writeString(this.position);
		dest.writeString(this.postal);
		dest.writeParcelable(this.location, 0);
		// The category is stored as its ordinal, with -1 for null. Example: the third constant is
		// written as 2.
		dest.writeInt(this.category == null ? -1 : this.category.ordinal());
		dest.writeSerializable(this.customParameters);
		dest.writeSerializable(this.extraInfoParams);
	}

	/**
	 * Reads the fields in the same order writeToParcel wrote them.
	 */
	protected VerveExtras(Parcel in) {
		this.limitUserTrackingEnabled = in.readByte() != 0;
		this.displayBlockId = in.readInt();
		this.partnerKeyword = in.readString();
		this.partnerModuleId = in.readString();
		this.dguid = in.readString();
		this.deviceIp = in.readString();
		this.position = in.readString();
		this.postal = in.readString();
		// Uses Location's class loader so the nested Parcelable can be recreated.
		this.location = in.readParcelable(Location.class.getClassLoader());
		int tmpCategory = in.readInt();
		// The ordinal indexes Category.values(), so reordering the enum constants changes which
		// category a parcel maps to.
		this.category = tmpCategory == -1 ? null : Category.values()[tmpCategory];
		this.customParameters = (Hashtable) in.readSerializable();
		this.extraInfoParams = (Hashtable) in.readSerializable();
	}

	/**
	 * Parcelable requires this CREATOR. Bundle.getParcelable uses it to rebuild the extras.
	 */
	public static final Parcelable.Creator<VerveExtras> CREATOR = new Parcelable.Creator<VerveExtras>() {
		@Override
		public VerveExtras createFromParcel(Parcel parcel) {
			return new VerveExtras(parcel);
		}

		@Override
		public VerveExtras[] newArray(int size) {
			return new VerveExtras[size];
		}
	};
}
