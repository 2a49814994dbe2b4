package com.garrotor.advert.internal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens the SDK's HTTP connections with the options its callers set.
 */
public class AdRequestOptions {

    /**
     * Options of one connection. Timeouts are in ms; a negative connect or read timeout means
     * "use timeout".
     */
    public static class ConnectionParams {
        /** 0: the caller sends a body (doOutput); 1: configuration GET; 2: default, ad GET. */
        public int mode = 2;
        /** Kind of request, set by the caller for its own bookkeeping. */
        public int requestType;
        /** Caller's flags, carried with the options. */
        public int flags;
        public int timeout = 30000;
        public int connectTimeout = -1;
        public int readTimeout = -1;
        /** Further attempts connect() makes after a failed one; the larger of the two counts. */
        public int retries;
        public int maxRetries;
    }

    /**
     * Opens, but does not connect, a connection to the URL, so the caller can still set headers.
     */
    public static HttpURLConnection openConnection(String url, ConnectionParams params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(params.connectTimeout >= 0 ? params.connectTimeout : params.timeout);
        connection.setReadTimeout(params.readTimeout >= 0 ? params.readTimeout : params.timeout);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        if (params.mode == 0) {
            connection.setDoOutput(true);
        }
        return connection;
    }

    /**
     * Opens a GET connection with default options and the given flags.
     */
    public static URLConnection openConnection(URL url, int flags) throws IOException {
        ConnectionParams params = new ConnectionParams();
        params.flags = flags;
        return openConnection(url.toString(), params);
    }

    /**
     * Opens and connects, trying again after an IOException as often as the options allow.
     */
    public static HttpURLConnection connect(String url, ConnectionParams params) throws IOException {
        int attempts = 1 + Math.max(0, Math.max(params.retries, params.maxRetries));
        IOException last = null;
        for (int i = 0; i < attempts; i++) {
            HttpURLConnection connection = openConnection(url, params);
            try {
                connection.connect();
                return connection;
            } catch (IOException e) {
                connection.disconnect();
                last = e;
            }
        }
        throw last;
    }

    /**
     * @return the value of the response header, or null when it is missing
     */
    public static String getHeader(URLConnection connection, String name) {
        return connection.getHeaderField(name);
    }
}
