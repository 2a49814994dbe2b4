package com.garrotor.advert.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.appnexus.opensdk.AdView;
import com.appnexus.opensdk.TargetingParameters;
import com.garrotor.advert.AdPosition;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;
import com.garrotor.advert.R;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Simple class for storing AppNexus specific parameters in a parcelable way.
 */
public class AppNexusExtras implements Parcelable {

	/**
	 * Holds only the eight standard "key_*" entries. The setters and importTargetingParameters
	 * write nothing else here, and setParamsToAdView sends every entry to AppNexus as a keyword.
	 */
	private Hashtable<String, String> standardParams;

	/**
	 * Only pairs whose keys passed AdRequest.isValidCustomKey are stored. A repeated key replaces
	 * the earlier value.
	 */
	private Hashtable<String, String> customParams = new Hashtable<>();
	
	/**
	 * Kept apart from the string tables because it is written to the parcel as a Parcelable, not
	 * as text.
	 */
	private Location location;
	
	/** Creates a default configuration for AppNexus. */
	public AppNexusExtras() {
		standardParams = new Hashtable<String, String>();
	}

	
	/**
	 * Returns the keyword for all partner's targeting.
	 * @return partner's keyword
	 */
	public String getPartnerKeyword() {
		return standardParams.get("key_partner_keyword");
	}
	
	/**
	 * Sets a keyword for all partner's targeting.
	 * @param partnerKeyword partner's keyword
	 */
	public void setPartnerKeyword(String partnerKeyword) {
		standardParams.put("key_partner_keyword", partnerKeyword);
	}	

	/**
	 * Returns the IAB content category identifier value for category, contained in {@link Category}. If not initialized yet, returns {@link Category#NEWS_AND_INFORMATION}.
	 * @return category
	 */
	public Category getCategory() {
		// The category is held as its decimal id text, so an id of 5 is stored as "5".
		String s = standardParams.get("key_content_category_id");
		// A missing or empty value falls back to the default.
		if (TextUtils.isEmpty(s)) {
			return Category.NEWS_AND_INFORMATION;
		}
		
		// Non-numeric text, which can arrive through importTargetingParameters, also falls back to
		// the default instead of throwing.
		try {
			return Category.valueOf(Integer.parseInt(s));
		} catch (NumberFormatException e) {
			return Category.NEWS_AND_INFORMATION;
		}
	}
	
	/**
	 * Assigns new IAB content category identifier value for category, contained in {@link Category}. If not initialized, default is {@link Category#NEWS_AND_INFORMATION}. If <code>contentCategoryId</code> is
	 * <code>null</code>, the category is not updated.
	 * 
	 * @param contentCategoryId category
	 * @see Category
	 */
	public void setCategory(Category contentCategoryId) {
		// Null leaves any earlier category in place rather than clearing it.
		if (contentCategoryId != null) {
			standardParams.put("key_content_category_id", String.valueOf(contentCategoryId.getId()));
		}
	}

	/**
	 * Assigns a new display block identifier.
	 * 
	 * @param displayBlockId display block ID
	 */
	public void setDisplayBlockId(int displayBlockId) {
		// Stored as text because every standard parameter travels to AppNexus as a string keyword,
		// so 42 becomes "42".
		standardParams.put("key_display_block_id", String.valueOf(displayBlockId));
	}

	/**
	 * Sets custom partners module identifier.
	 * @param partnerModuleId partner module identifier
	 */
	public void setPartnerModuleId(String partnerModuleId) {
		standardParams.put("key_partner_module_id", partnerModuleId);
	}
	
	/**
	 * Returns the device ID.
	 * @return device ID
	 */
	private String getDeviceGuid() {
		return standardParams.get("key_device_guid");
	}
	
	/**
	 * Sets a device ID as DGUID.
	 * @param dguid device ID
	 */
	public void setDguid(String dguid) {
		standardParams.put("key_device_guid", dguid);
	}

	/**
	 * Returns the current device's IP address.
	 * @return device's IP address
	 */
	private String getDeviceIp() {
		return standardParams.get("key_device_ip");
	}

	/**
	 * Sets a device's IP address.
	 * @param deviceIp device's IP address
	 */
	public void setDeviceIp(String deviceIp) {
		standardParams.put("key_device_ip", deviceIp);
	}

	/**
	 * Returns the current position of the application user. If UNKNOWN returned, position is not provided. The value is stored as a string holding the integer value of {@link AdPosition}.
	 * @return position of the application user
	 */
	private AdPosition getPosition() {
		String s = standardParams.get("key_position");
		if (TextUtils.isEmpty(s)) {
			return AdPosition.UNKNOWN;
		}
		
		AdPosition position = AdPosition.UNKNOWN;
		// Any exception while parsing or mapping yields UNKNOWN, not just NumberFormatException.
		try {
			position = AdRequest.adPositionFromInt(Integer.parseInt(s));
		} catch (Exception e) {
			// Unparsable values are treated as unknown position
		}
		
		return position;
	}

	/**
	 * Sets a position of the application user. The value is stored as a string holding the integer value of {@link AdPosition}.
	 * @param position position of the application user
	 */
	public void setPosition(String position) {
		// The string is not checked here. Non-numeric text is kept and is later read back as
		// UNKNOWN by getPosition.
		standardParams.put("key_position", position);
	}	
	
	/**
	 * Returns the postal code representing the area where application's users are located.
	 * @return postal code of the area where application's user is located
	 */
	private String getPostal() {
		return standardParams.get("key_postal");
	}
	
	/**
	 * Sets a postal code representing the area where application's users are located.
	 * 
	 * @param postal postal code as a string
	 */
	public void setPostal(String postal) {
		standardParams.put("key_postal", postal);
	}
	
	/**
	 * Sets a location of the device.
	 * @param location location of the device
	 */
	public void setLocation(Location location) {
		this.location = AdUtils.applyLocationPrecision(location);
	}
	
	/**
	 * Returns a location of the device or <code>null</code> in case is not set.
	 * @return location of the device or <code>null</code> in case is not set
	 */
	private Location getLocation() {
		return location;
	}
	
	/**
	 * Adds a custom parameter identified by key and value. Storing a value under an existing key replaces the previous value. The key must pass
	 * {@link AdRequest#isValidCustomKey(String)}.
	 * 
	 * @param key key of the custom parameter
	 * @param value value of the custom parameter
	 * @return <code>true</code> if the custom key-value pair had been added, <code>false</code> in other case
	 */
	public boolean addCustomParameter(String key, String value) {
		// Invalid keys are not stored and false is returned. The warning is logged only when an
		// application context is available.
		if (AdRequest.isValidCustomKey(key)) {
			customParams.put(key, value);
			return true;
		}

		Context context = AdUtils.getSdkContext();
		if (context != null) {
			VerveLog.warn(context.getString(R.string.warning_addCustomParameter, key));
		}
		return false;
	}
	
	/**
	 * From targeting parameters imports only those parameters, which are used by VerveAdSDK, others are ignored.
	 * @param parameters targeting parameters
	 */
	void importTargetingParameters(TargetingParameters parameters) {
		// A null argument is logged and leaves all current values untouched.
		if (parameters == null) {
			Context context = AdUtils.getSdkContext();
			if (context != null) {
				VerveLog.warn(context.getString(R.string.warning_appNexus_targeting_parameter));
			}
			VerveLog.warn("AppNexus targeting parameters null!");
			return;
		}
		
		// Only the eight standard keys are copied and every other AppNexus keyword is dropped. A
		// later pair with the same key overwrites an earlier one.
		for (Pair<String, String> pair : (ArrayList<Pair<String, String>>) parameters.getCustomKeywords()) {
			if (pair.first.equals("key_content_category_id") ||
					pair.first.equals("key_device_ip") ||
					pair.first.equals("key_display_block_id") ||
					pair.first.equals("key_device_guid") ||
					pair.first.equals("key_partner_keyword") ||
					pair.first.equals("key_partner_module_id") ||
					pair.first.equals("key_position") ||
					pair.first.equals("key_postal"))
			{
				standardParams.put(pair.first, pair.second);
			}
		}
	}
	
	/**
	 * Converts AppNexusExtras to {@link AdRequest}. 
	 * @return mediated ad request object filled with the stored parameters
	 */
	AdRequest toAdRequest() {
		// Each value is copied only when present, so the request keeps its own defaults for fields
		// that were never set.
		AdRequest request = new AdRequest();

		if (getCategory() != null) {
			request.setCategory(getCategory());
		}
		if (getCategory() != null) {
			request.setCategory(getCategory());
		}
		if (getDeviceGuid() != null) {
			request.setDguid(getDeviceGuid());
		}
		if (getDeviceIp() != null) {
			request.setDeviceIp(getDeviceIp());
		}
		// UNKNOWN covers both an unset and an unparsable position, and in either case the
		// request's position is left alone.
		if (getPosition() != AdPosition.UNKNOWN) {
			request.setPosition(getPosition());
		}
		if (getPostal() != null) {
			request.setPostal(getPostal());
		}
		if (getLocation() != null) {
			request.setLocation(getLocation());
		}

		// Custom keywords
		if (!customParams.isEmpty()) {
			for (Map.Entry<String, String> entry : customParams.entrySet()) {
				request.addCustomParameter(entry.getKey(), entry.getValue());
			}
		}
		
		request.setMediated(true);
		
		return request;
	}

	/**
	 * Sets all parameters stored in this structure to given AppNexus Ad View.
	 * @param adView AppNexus Ad View
	 * @return the same {@link AdView} with merged targeting parameters
	 */
	public AdView setParamsToAdView(AdView adView) {
		// Clearing first leaves the view with exactly this object's keywords, whatever was set on
		// it before.
		adView.clearCustomKeywords();

		// Place standard parameters first
		for (Map.Entry<String, String> entry : standardParams.entrySet()) {
			String key = entry.getKey();
			adView.addCustomKeywords(key, standardParams.get(key));
		}

		// Then, custom keywords
		for (Map.Entry<String, String> entry : customParams.entrySet()) {
			String key = entry.getKey();
			adView.addCustomKeywords(key, customParams.get(key));
		}
		
		return adView;
	}

	/** {@inheritDoc} */
	@Override
	public int describeContents() {
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor: standard table, custom table, then
		// location.
		dest.writeSerializable(standardParams);
		dest.writeSerializable(customParams);
		dest.writeParcelable(location, 0);
	}
	
	/**
	 * Reads in the order writeToParcel wrote. A null location is read back as null.
	 */
	private AppNexusExtras(Parcel in) {
		standardParams = (Hashtable<String, String>) in.readSerializable();
		customParams = (Hashtable<String, String>) in.readSerializable();
		location = in.readParcelable(Location.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<AppNexusExtras> CREATOR = new Parcelable.Creator<AppNexusExtras>() {

		@Override
		public AppNexusExtras createFromParcel(Parcel parcel) {
			return new AppNexusExtras(parcel);
		}

		@Override
		public AppNexusExtras[] newArray(int i) {
			return new AppNexusExtras[i];
		}
	};
}
