/*
 * Sends a report to a tracking endpoint as an HTTP GET on a background thread, then logs on the
 * main thread whether the server answered 200.
 */
package com.garrotor.advert.internal;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

public class JsExceptionReportTask extends AsyncTask<Void, Void, Integer> {

	private static String endpointUrl = "http://tracking.example/t";

	/**
	 * Points the reports at another endpoint (a run points them at its local server).
	 */
	public static void setEndpointUrl(String url) {
		endpointUrl = url;
	}

	private String query;
	
	public JsExceptionReportTask(String query) {
		// Removes every question mark, because the query is appended after one. A null query
		// throws here.
		this.query = query.replaceAll("\\?", "");
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();		
	}

	@Override
	protected Integer doInBackground(Void... params) {
		
		// Stays -1 when the request fails before a response code is read, and onPostExecute then
		// logs that as an error.
		int responseCode = -1;
		HttpURLConnection conn = null;

		try {
			
			// Only spaces are percent-encoded; all other characters pass through unchanged.
			String formattedQuery = query.replaceAll(" ", "%20");
			
			String requestURL = String.format("%s?%s", endpointUrl, formattedQuery);

			AdLog.debug("JSExceptionTask", "requesting: " + requestURL);
			
			URL url = new URL(requestURL);

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", AdUtils.getUserAgent());
			responseCode = conn.getResponseCode();
			
		} catch (Exception e) {
			AdLog.debug("JSExceptionTask", e);
		} finally {
			if (conn != null) {
				try {
					// Disconnect errors are ignored because the response code has already been
					// captured.
					conn.disconnect();
				} catch (Exception e) {
				}
			}
		}

		return responseCode;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		if (result == HttpURLConnection.HTTP_OK) {
			AdLog.warn("JSExceptionTask", "HTTP Response OK");
			
		} 
		else {
			AdLog.error("JSExceptionTask", "HTTP Response is not OK: " + result);
		}
	}

}
