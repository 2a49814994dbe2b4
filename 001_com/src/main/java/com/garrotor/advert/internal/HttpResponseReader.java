package com.garrotor.advert.internal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Sends the request of a connection and hands the outcome to exactly one callback method.
 */
public class HttpResponseReader {

    /**
     * Outcome of the request. The exception of onInvalidRequest and onBadResponse is null when
     * the server answered with an error status.
     */
    public interface ResponseCallback {
        /** The request did not complete: network failure, timeout or disconnect. */
        void onRequestCancelled(Exception e);

        /** The server refused the request (status 4xx). */
        void onInvalidRequest(URLConnection connection, Exception e);

        /** The server failed (status 5xx) or its answer is not a usable HTTP response. */
        void onBadResponse(URLConnection connection, Exception e);

        /** Status 2xx: the body is ready to be read from the connection. */
        void onResponse(URLConnection connection);
    }

    private final ResponseCallback callback;
    private final HttpURLConnection connection;

    public HttpResponseReader(ResponseCallback callback, HttpURLConnection connection) {
        this.callback = callback;
        this.connection = connection;
    }

    public void read() {
        int status;
        try {
            status = connection.getResponseCode();
        } catch (IOException e) {
            callback.onRequestCancelled(e);
            return;
        }

        if (status >= 200 && status < 300) {
            callback.onResponse(connection);
        } else if (status >= 400 && status < 500) {
            callback.onInvalidRequest(connection, null);
        } else {
            callback.onBadResponse(connection, null);
        }
    }
}
