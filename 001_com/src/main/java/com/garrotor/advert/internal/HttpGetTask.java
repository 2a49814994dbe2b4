/*
 * Sends one GET request on an AsyncTask background thread and reports completion back on the UI
 * thread. doInBackground builds the URL, opens it through AdRequestOptions with maxRetries set to
 * 3, and reads only the status code. onPostExecute then calls the Callback whatever the outcome,
 * and the status code itself is discarded.
 */
package com.garrotor.advert.internal;

import android.os.AsyncTask;

import java.net.HttpURLConnection;

public class HttpGetTask extends AsyncTask<Void, Void, Integer> {

    public interface Callback {
        /**
         * Called when the request has finished, whether it succeeded or not
         */
        void onComplete();
    }

    private final String url;
    private final String query;
    private final Callback listener;

    public HttpGetTask(String url, String query, Callback listener) {

        this.url = url;
        // Strips every '?' so the query can follow the single '?' added in fetchStatusCode; for
        // example, "?a=1" becomes "a=1". A null query throws here.
        this.query = query.replaceAll("\\?", "");
        this.listener = listener;
    }

    protected Integer fetchStatusCode(Void... params) {

        int statusCode = -1;
        HttpURLConnection connection = null;

        try {
            // Only spaces are encoded; for example, query "q=a b" gives "url?q=a%20b", and every
            // other character is left untouched.
            String finalUrl = String.format("%s?%s", url, query.replaceAll(" ", "%20"));

            AdRequestOptions.ConnectionParams connectionParams = new AdRequestOptions.ConnectionParams();
            connectionParams.maxRetries = 3;
            connection = AdRequestOptions.openConnection(finalUrl, connectionParams);
            // If opening or reading throws, statusCode keeps -1.
            statusCode = connection.getResponseCode();

        } catch (Exception e) {
            /* Status code stays -1 on failure. */
        } finally {
            if (connection != null) {
                try {
                    // Runs on both success and failure, so the connection is released either way.
                    connection.disconnect();

                } catch (Exception ignored) {
                }
            }
        }

        return statusCode;
    }

    protected void onStatusReceived(Integer statusCode) {
        // The listener learns only that the request ended, not the status code.
        super.onPostExecute(statusCode);

        if (listener != null) {
            listener.onComplete();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return fetchStatusCode(params);
    }

    @Override
    protected void onPostExecute(Integer statusCode) {
        onStatusReceived(statusCode);
    }
}
