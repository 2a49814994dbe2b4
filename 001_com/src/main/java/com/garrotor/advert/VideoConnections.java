/*
 * Opens an HTTP connection for a video request by calling VideoRequest.openConnection, always with
 * null as its second argument.
 */
package com.garrotor.advert;

import android.content.Context;

import androidx.annotation.NonNull;

import com.garrotor.advert.internal.AdRequestOptions;

import java.net.HttpURLConnection;

public class VideoConnections {
    public static HttpURLConnection openConnection(VideoRequest request, String endPoint, AdRequestOptions.ConnectionParams connectionParams, @NonNull Context context) throws Exception {
        return request.openConnection(endPoint, null, connectionParams, context);
    }
}
