package com.garrotor.advert.adattribution;

import android.content.Context;

import com.garrotor.advert.internal.AdRequestOptions;
import com.garrotor.advert.internal.BaseRequest;
import com.garrotor.advert.internal.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * The POST of the stored events to the events endpoint: the JSON body set by setPostData.
 */
class GeofencePostEventsRequest extends BaseRequest {

	private String postData;

	public GeofencePostEventsRequest() {
		super();
	}

	public void setPostData(Context context, String postData) {
		this.postData = postData;
	}

	/**
	 * Opens the connection and writes the body; reading the response sends it.
	 */
	public HttpURLConnection buildConnection(String url, AdRequestOptions.ConnectionParams params, Context context) throws IOException {
		Logger.logDebug("Creating a geofence events request with url:" + url);
		params.mode = 0;
		HttpURLConnection connection = AdRequestOptions.openConnection(url, params);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		byte[] body = postData != null ? postData.getBytes("UTF-8") : new byte[0];
		connection.setFixedLengthStreamingMode(body.length);
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
		return connection;
	}
}
