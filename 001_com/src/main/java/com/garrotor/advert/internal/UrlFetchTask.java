/*
 * Downloads a URL's body on a background thread and reports the result to a FetchResultListener on
 * completion. A non-null result counts as success; any exception gives null, which is reported as
 * failure. Cancelled tasks report nothing.
 */
package com.garrotor.advert.internal;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a URL async and runs the result on a callback */
public class UrlFetchTask extends AsyncTask<Void, Void, String> {

	public interface FetchResultListener {
		public void onFetchFailed(String url);
		public void onFetchSucceeded(String url, String content);
	}

	private final FetchResultListener callback;
	private final String url;

	public UrlFetchTask(FetchResultListener callback, String url) {
		this.callback = callback;
		this.url = url;
	}

	@Override
	protected String doInBackground(Void... params) {
		String returnString = null;

		InputStream is = null;
		HttpURLConnection con = null;

		try {
			URL urlVar = new URL(url);

			// This system property is process-wide, so keep-alive is turned off for all later
			// connections too.
			System.setProperty("http.keepAlive", "false");

			con = (HttpURLConnection) AdRequestOptions.openConnection(urlVar, 4);

			is = con.getInputStream();

			returnString = AdUtils.readStream(is);
		} catch (Exception e) {
			// A failed download is reported as a null result.
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// Nothing to do if the stream cannot be closed.
				}
			}

			if (con != null) {
				con.disconnect();
			}
		}

		return returnString;
	}

	@Override
	protected void onPostExecute(String data) {
		deliverResult(data);
	}

	/**
	 * Also called directly when the task could not be scheduled, which is why it does not rely on
	 * onPostExecute.
	 */
	protected void deliverResult(String data) {
		super.onPostExecute(data);

		if (isCancelled()) {
			return;
		}

		if (data != null) {
			callback.onFetchSucceeded(url, data);
		} else {
			callback.onFetchFailed(url);
		}
	}
}
