/*
 * Downloads the text at one URL on a background thread and hands it, or a failure, to a listener
 * on the main thread; a null result means failure.
 */
package com.garrotor.advert.internal;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdWebViewLoadTask extends AsyncTask<Void, Void, String> {

	private LoadTaskListener listener;

	private String url;

	public AdWebViewLoadTask(LoadTaskListener listener, String url) {
		this.listener = listener;
		this.url = url;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String result = null;
		HttpURLConnection connection = null;
		InputStream input = null;
		try {
			URL url = new URL(this.url);
			// This is a process-wide system property, so it turns off HTTP keep-alive for every
			// later connection, not only this one.
			System.setProperty("http.keepAlive", "false");
			connection = (HttpURLConnection) url.openConnection();
			input = connection.getInputStream();
			// A malformed URL or any I/O error lands in the catches below and leaves result null.
			result = Utils.convertStreamToString(input);
		} catch (IllegalStateException e) {

		} catch (IOException e) {

		} finally {
			if(input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Logger.logDebug("AdWebViewLoadTask - Cannot close Input Stream");
				}
			}
			if(connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {		
		super.onPostExecute(result);
		
		// A cancelled task calls neither listener method.
		if(isCancelled()) return;
		
		if(result != null) {
			listener.loadSuccesfull(url, result);
		} else {
			listener.loadFailed(url);
		}
	}
	
	public interface LoadTaskListener {
		
		public void loadSuccesfull(String fileUrl, String textContent);
		
		public void loadFailed(String fileUrl);
	}
}
