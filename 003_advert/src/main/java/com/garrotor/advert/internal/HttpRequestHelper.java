package com.garrotor.advert.internal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Runs one request on a connection its caller built and reports the outcome to a handler, like
 * {@link URLRequestHelper} does for a URL: statuses 200 to 300 with a body are successful, the
 * handler reads the body from the connection.
 */
public class HttpRequestHelper {

	/**
	 * Receives the outcome of {@link #doRequest()}.
	 */
	public interface HttpRequestHandler {

		void onCanceled(Exception error);

		void onInvalidRequest(URLConnection connection, Exception error);

		void onBadResponse(URLConnection connection, Exception error);

		void onResponseSuccessful(URLConnection connection);
	}

	private final HttpRequestHandler handler;

	private HttpURLConnection connection;

	private boolean cancelled;

	public HttpRequestHelper(HttpRequestHandler handler, HttpURLConnection connection) {
		this.handler = handler;
		this.connection = connection;
	}

	public void cancel() {
		cancelled = true;
		handler.onCanceled(new Exception("Cancelled"));
	}

	/**
	 * Sends the request (reading the status sends it) and calls the handler; the connection is
	 * released afterwards.
	 */
	public void doRequest() throws IOException {
		if (connection == null) {
			handler.onInvalidRequest(null, new IOException("No connection"));
			return;
		}
		try {
			int response = connection.getResponseCode();
			if (cancelled) {
				return;
			}
			if (response < 200 || response > 300) {
				handler.onBadResponse(connection, new IOException("Bad response: " + response));
				return;
			}
			if (connection.getContentLength() == 0) {
				handler.onBadResponse(connection, new IOException("Empty response"));
				return;
			}
			handler.onResponseSuccessful(connection);
		}
		catch (IOException e) {
			handler.onInvalidRequest(connection, e);
		}
		finally {
			connection.disconnect();
		}
	}
}
