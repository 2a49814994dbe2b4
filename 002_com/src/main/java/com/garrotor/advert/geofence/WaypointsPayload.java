package com.garrotor.advert.geofence;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.garrotor.advert.internal.BaseRequest;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * The waypoints query for one location: a GET naming the app, its version, the device model and
 * the encoded location.
 */
class WaypointsPayload extends BaseRequest {

	private String appId;

	void init(Context context, Location location) {
		appId = context.getPackageName();
		setLocation(location);
	}

	HttpUriRequest buildRequest(String url, Context context) {
		Uri.Builder builder = Uri.parse(url).buildUpon();
		builder.appendQueryParameter("appid", appId);
		builder.appendQueryParameter("appver", getAppVersion(context));
		builder.appendQueryParameter("hwmdl", getDeviceName());
		builder.appendQueryParameter("ll", encodeLocation(location));
		return new HttpGet(builder.build().toString());
	}
}
