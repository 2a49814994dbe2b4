/*
 * Builds the HTTP connection that requests geofence regions. attachDeviceAndLocation hands this
 * request to DeviceIdUtils.setRequestUID and stores the location. buildConnection then appends the
 * request and device identifiers, package name, app version, device name and encoded location as
 * query parameters to the base URL, and opens the connection with default parameters. The Parcel
 * constructor and CREATOR let the request be rebuilt from a Parcel through the base class.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrotor.advert.internal.BaseRequest;
import com.garrotor.advert.internal.AdRequestOptions;
import com.garrotor.advert.internal.DeviceIdUtils;
import com.garrotor.advert.internal.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;

class GeofenceGetRegionsRequest extends BaseRequest {

	public GeofenceGetRegionsRequest() {
		super();
	}
	
	protected GeofenceGetRegionsRequest(Parcel source) {
		super(source);
	}

	/**
	 * Call before buildConnection, which encodes the location stored here; otherwise whatever
	 * location the base request already holds is sent.
	 */
	public void attachDeviceAndLocation(Context context, Location location){
        DeviceIdUtils deviceIdUtils = new DeviceIdUtils();
		deviceIdUtils.setRequestUID(this,context);
		setLocation(location);
	}

    public HttpURLConnection buildConnection(String baseUrl, Context context) throws IOException {

        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();

        Logger.logDebug("Creating a geofence request with base url:" + baseUrl);

        // Uri.Builder percent-encodes each value, and parameters appear in the order they are
        // appended here.
        uriBuilder.appendQueryParameter("ui", getRequestId());
        uriBuilder.appendQueryParameter("uis", getDeviceId());
        uriBuilder.appendQueryParameter("appid", context.getPackageName());

        uriBuilder.appendQueryParameter("appver", getAppVersion(context));
        uriBuilder.appendQueryParameter("hwmdl", getDeviceName());
        uriBuilder.appendQueryParameter("ll", encodeLocation(location));

        Logger.logDebug("Created geofence request:" + uriBuilder.toString());

        // Default ConnectionParams are used, so any connection settings come from AdRequestOptions
        // rather than this request.
        return AdRequestOptions.openConnection(uriBuilder.toString(), new AdRequestOptions.ConnectionParams());
    }

    public static final Parcelable.Creator<GeofenceGetRegionsRequest> CREATOR = new Parcelable.Creator<GeofenceGetRegionsRequest>() {

		@Override
		public GeofenceGetRegionsRequest createFromParcel(Parcel source) {
			// Rebuilds the request through the protected Parcel constructor, which leaves field
			// restoration to BaseRequest.
			return new GeofenceGetRegionsRequest(source);
		}

		@Override
		public GeofenceGetRegionsRequest[] newArray(int size) {
			return new GeofenceGetRegionsRequest[size];
		}
	};
}
