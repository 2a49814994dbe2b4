package com.garrotor.advert;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.AdRequestOptions;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Specifies various parameters for an ad request.
 */
public final class AdRequest extends VerveRequest {
	/**
	 * Reserved query names; size, iframe, dguid, ip, ei, pos, debug and net are appended by this
	 * class itself.
	 */
	static final List<String> reservedParameterNames = Arrays.asList("size", "iframe", "dguid", "ip", "ei", "pos",
			"debug", "net", "lat", "long", "zip", "ua", "model", "cturl");

	private boolean inline = false;
	private boolean listing = false;
	private boolean splash = false;
	private boolean interstitial = false;
	private boolean debug = false;

	private String dguid;
	private String deviceIp;
	private String location2;
	private String network;
	private Hashtable<String, String> customParameters = new Hashtable<String, String>();
	private Hashtable<String, String> extraInfoParams;

	/**
	 * Defaults BANNER, PHONE and UNKNOWN; the setters or a parcel carrying -1 can still make these
	 * null.
	 */
	private AdSize adSize = AdSize.BANNER;

	private FullscreenAdSize fullscreenAdSize = FullscreenAdSize.PHONE;

	private AdPosition position = AdPosition.UNKNOWN;

	private boolean mediated;

	boolean isInline() {
		return inline;
	}

	void setInline(boolean inline) {
		this.inline = inline;
	}

	void setListing(boolean listing) {
		this.listing = listing;
	}

	boolean isListing() {
		return listing;
	}

	boolean isSplash() {
		return splash;
	}

	void setSplash(boolean splash) {
		this.splash = splash;
	}

	boolean isInterstitial() {
		return interstitial;
	}

	void setInterstitial(boolean interstitial) {
		this.interstitial = interstitial;
	}

	/** Returns true if we should put test/debug tags in the ad request */
	boolean isDebug() {
		return debug;
	}

	/**
	 * Get the DGUID
	 * 
	 * @return the DGUID
	 */
	public String getDguid() {
		return dguid;
	}

	/**
	 * Set DGUID so that is available for the request
	 * 
	 * @param dguid the DGUID
	 */
	public void setDguid(String dguid) {
		this.dguid = dguid;
	}

	/**
	 * Get the device IP address
	 * 
	 * @return deviceIp the IP address of the device
	 */
	public String getDeviceIp() {
		return deviceIp;
	}

	/**
	 * Set the device IP so that it's available for the request
	 *
	 * @param deviceIp the IP address of the device
	 */
	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	/**
	 * Add a custom parameter that is going to be send to the ad server. This parameter will be added 
	 * to as-is -- that is, the ad-server will be contacted with a query string parameter key=value
	 * 
	 * @param key The key of the custom parameter
	 * @param value The value of the parameter
	 * @return true if the key is valid and the parameter was stored, false otherwise
	 */
	public boolean addCustomParameter(String key, String value) {
		// A key added twice keeps the last value. Values go into a Hashtable, so a null value
		// throws NullPointerException.
		if (isValidCustomKey(key)) {
			customParameters.put(key, value);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Always returns a new, empty table.
	 *
	 * @return an empty Hashtable<String, String>
	 */
	public Hashtable<String, String> getExtraInfoParams() {
		return new Hashtable<>();
	}

	/**
	 * Has no effect.
	 * 
	 * @param extraInfoParams
	 *            ignored
	 */
	public void setExtraInfoParams(Hashtable<String, String> extraInfoParams) {}

	/**
	 * Has no effect.
	 *
	 * @param adFillNetwork ignored
	 */
	public void setAdFillNetwork(String adFillNetwork) {
		//no op
	}

	/**
	 * Get the ad fill network
	 *
	 * @return always an empty string
	 */
	public String getAdFillNetwork() {
		return "";
	}

	void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	void setFullscreenAdSize(FullscreenAdSize fullscreenAdSize) {
		this.fullscreenAdSize = fullscreenAdSize;
	}

	/** Get the desired position for the ad */
	public AdPosition getPosition() {
		return position;
	}

	/** Sets the desired position for the ad */
	public void setPosition(AdPosition adPos) {
		position = adPos;
	}

	boolean isMediated() {
		return mediated;
	}

	/**
	 * Set whether this request is mediated
	 *
	 * @param mediated true if the request is mediated
	 */
	public void setMediated(boolean mediated) {
		this.mediated = mediated;
	}

	/**
	 * Opens the connection of this request, as {@link #openConnection}.
	 */
	HttpURLConnection createRequest(String baseUrl, String requestId, AdRequestOptions.ConnectionParams connectionParams, @NonNull Context context) throws Exception {
		return openConnection(baseUrl, requestId, connectionParams, context);
	}

	/**
	 * Creates this request as an Apache HttpClient GET of the URL {@link #openConnection} builds.
	 *
	 * @throws IllegalArgumentException when the URL cannot be built (a required parameter missing,
	 *                                  a parameter repeated)
	 */
	public HttpUriRequest createRequest(String baseUrl, String requestId, Context context) {
		try {
			return new HttpGet(openConnection(baseUrl, requestId, new AdRequestOptions.ConnectionParams(), context).getURL().toString());
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	protected Uri.Builder buildRequestUri(String adCelId, @Nullable String carrier, AdRequestOptions.ConnectionParams connectionParams, @NonNull Context context) throws Exception {
		Uri.Builder builder = super.buildRequestUri(adCelId, carrier, connectionParams, context);

		// iframe is always sent, always as false.
		builder.appendQueryParameter("iframe", "false");

		if (!TextUtils.isEmpty(network)) {
			builder.appendQueryParameter("net", network);
		}

		if (dguid != null) {
			builder.appendQueryParameter("dguid", dguid);
		}

		// ip is sent only when a value is set and AdUtils.isDeviceIpAllowed permits it for this
		// context.
		boolean canUseDeviceIp = AdUtils.isDeviceIpAllowed(context);
		if (deviceIp != null && canUseDeviceIp) {
			builder.appendQueryParameter("ip", deviceIp);
		}


		// Extra info params are sent as 'ei' in the form key=value;key=value
		StringBuilder stringBuilder = new StringBuilder("");
		if (extraInfoParams != null) {
			for (Map.Entry e : extraInfoParams.entrySet()) {
				stringBuilder.append(String.format("%s=%s;", e.getKey(), e.getValue()));
			}
		}

		// {a=1, b=2} builds "a=1;b=2;", and the trailing ';' is cut, giving ei=a=1;b=2. Pair order
		// follows the Hashtable's iteration order.
		if (stringBuilder.length() > 0) {
			String eiString = stringBuilder.toString();
			builder.appendQueryParameter("ei", eiString.substring(0, eiString.length() - 1));
		}

		if (isDebug()) {
			builder.appendQueryParameter("debug", "true");
		}

		// Custom parameters come last; a key matching a name already appended is added again, not
		// replaced.
		if (!customParameters.isEmpty()) {
			for (Map.Entry<String, String> customParameterEntry : customParameters.entrySet()) {
				builder.appendQueryParameter(customParameterEntry.getKey(), customParameterEntry.getValue());
			}
		}

		return builder;
	}

	@Override
	protected void appendRequestParams(Uri.Builder builder) {
		builder.appendQueryParameter("cc", "2");

		// pos is sent at most once: listing and inline fix it and switch off the general position
		// below.
		boolean allowPositionParam = true;
		if (isListing()) {
			builder.appendQueryParameter("pos", AdPosition.LISTING.getName());
			allowPositionParam = false;
			// Banner-type requests take size from adSize; splash and interstitial take it from
			// fullscreenAdSize.
			builder.appendQueryParameter("size", adSize.getAdRequestValue());
		} else if (isInline()) {
			builder.appendQueryParameter("pos", AdPosition.INLINE.getName());
			allowPositionParam = false;
			builder.appendQueryParameter("size", adSize.getAdRequestValue());
		} else if (isSplash()) {
			appendAdUnit(builder, "splash");
			builder.appendQueryParameter("size", fullscreenAdSize.getAdRequestValue());
		} else if (isInterstitial()) {
			// PHONE selects interstitialKeyword; any other fullscreen size selects tinterKeyword.
			appendAdUnit(builder, fullscreenAdSize == FullscreenAdSize.PHONE ? interstitialKeyword : tinterKeyword);
			builder.appendQueryParameter("size", fullscreenAdSize.getAdRequestValue());
		} else {
			// A plain BANNER size is left out of the query.
			if (adSize != AdSize.BANNER) {
				builder.appendQueryParameter("size", adSize.getAdRequestValue());
			}
		}

		if (allowPositionParam && position != AdPosition.UNKNOWN) {
			builder.appendQueryParameter("pos", position.getName());
		}

	}

	boolean isLocationOverridden() {
        return isEnabled();
	}

	public AdRequest() {
		super();
	}

	/**
	 * Matches by enum ordinal, so reordering AdPosition changes what each int means; any other int
	 * gives UNKNOWN.
	 */
	public static AdPosition adPositionFromInt(int adpos) {
		if (AdPosition.BOTTOM.ordinal() == adpos) {
			return AdPosition.BOTTOM;
		} else if (AdPosition.INLINE.ordinal() == adpos) {
			return AdPosition.INLINE;
		} else if (AdPosition.TOP.ordinal() == adpos) {
			return AdPosition.TOP;
		} else if (AdPosition.LISTING.ordinal() == adpos) {
			return AdPosition.LISTING;
		} else {
			return AdPosition.UNKNOWN;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// This order must match the Parcel constructor field for field, after the superclass part,
		// which is written and read first.
		dest.writeByte(inline ? (byte) 1 : (byte) 0);
		dest.writeByte(listing ? (byte) 1 : (byte) 0);
		dest.writeByte(splash ? (byte) 1 : (byte) 0);
		dest.writeByte(interstitial ? (byte) 1 : (byte) 0);
		dest.writeByte(debug ? (byte) 1 : (byte) 0);
		dest.writeString(this.dguid);
		dest.writeString(this.deviceIp);
		dest.writeString(this.location2);
		dest.writeString(this.network);
		dest.writeSerializable(this.customParameters);
		dest.writeSerializable(this.extraInfoParams);
		// Enums travel as ordinals, with -1 for null; reordering an enum changes how stored
		// ordinals decode.
		dest.writeInt(this.adSize == null ? -1 : this.adSize.ordinal());
		dest.writeInt(this.fullscreenAdSize == null ? -1 : this.fullscreenAdSize.ordinal());
		dest.writeInt(this.position == null ? -1 : this.position.ordinal());
		dest.writeByte(mediated ? (byte) 1 : (byte) 0);
	}

	protected AdRequest(Parcel in) {
		super(in);
		this.inline = in.readByte() != 0;
		this.listing = in.readByte() != 0;
		this.splash = in.readByte() != 0;
		this.interstitial = in.readByte() != 0;
		this.debug = in.readByte() != 0;
		this.dguid = in.readString();
		this.deviceIp = in.readString();
		this.location2 = in.readString();
		this.network = in.readString();
		// Unchecked casts; a table written as null comes back null.
		this.customParameters = (Hashtable<String, String>) in.readSerializable();
		this.extraInfoParams = (Hashtable<String, String>) in.readSerializable();
		int tmpAdSize = in.readInt();
		this.adSize = tmpAdSize == -1 ? null : AdSize.values()[tmpAdSize];
		int tmpFullscreenAdSize = in.readInt();
		this.fullscreenAdSize = tmpFullscreenAdSize == -1 ? null : FullscreenAdSize.values()[tmpFullscreenAdSize];
		int tmpPosition = in.readInt();
		this.position = tmpPosition == -1 ? null : AdPosition.values()[tmpPosition];
		this.mediated = in.readByte() != 0;
	}

	public static final Parcelable.Creator<AdRequest> CREATOR = new Parcelable.Creator<AdRequest>() {
		public AdRequest createFromParcel(Parcel source) {
			return new AdRequest(source);
		}

		public AdRequest[] newArray(int size) {
			return new AdRequest[size];
		}
	};
}
