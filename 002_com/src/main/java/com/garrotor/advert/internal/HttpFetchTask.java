/*
 * Downloads the text of one URL with an HTTP GET off the main thread and reports back on the main
 * thread through FetchCallback: onSuccess with the text, or onError when nothing was read. Results
 * of a task that was cancelled are dropped, so the callback hears nothing from it.
 */
package com.garrotor.advert.internal;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class HttpFetchTask extends AsyncTask<Void, Void, String> {
	private FetchCallback callback;
	private String url;

	public HttpFetchTask(FetchCallback callback, String url) {
		this.callback = callback;
		this.url = url;
	}

	@Override
	protected String doInBackground(Void... params) {
		return fetchContent(params);
	}

	/**
	 * Runs on the worker thread. Any of the four caught exceptions (including a malformed URL) or
	 * a response without an entity leaves result null, which deliverResult turns into onError. The
	 * finally block consumes the entity on every path so the connection is released.
	 */
	protected String fetchContent(Void[] params) {
		HttpClient httpclient = HttpClientFactory.createClient();

		HttpEntity httpEntity = null;
		String result = null;

		try {
			HttpGet httpget = new HttpGet(url);

			httpEntity = httpclient.execute(httpget).getEntity();

			if (httpEntity != null) {
				InputStream instream = httpEntity.getContent();
				result = AdUtils.readStream(instream);
			}
		} catch (IllegalStateException e) {
		} catch (IllegalArgumentException e) {
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally {
			if (httpEntity != null) {
				try {
					httpEntity.consumeContent();
				} catch (IOException e) { }
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		deliverResult(result);
	}

	/**
	 * Called on the main thread after the download. The isCancelled check means a task cancelled
	 * after its download finished still reports nothing.
	 */
	protected void deliverResult(String result) {
		super.onPostExecute(result);

		if (isCancelled()) {
			return;
		}

		if (result != null) {
			callback.onSuccess(url, result);
		} else {
			callback.onError(url);
		}
	}

	public interface FetchCallback {
		void onSuccess(String url, String content);
		void onError(String url);
	}
}
