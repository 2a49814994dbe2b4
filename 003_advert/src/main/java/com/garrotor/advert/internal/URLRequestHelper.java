package com.garrotor.advert.internal;

import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * <p>
 * Simple URL request performer
 * </p>
 * 
 * 
 */
public class URLRequestHelper {

	/**
	 * <p>
	 * The tag string is used for logging throughout the current class. It helps
	 * to easily identify from which class the log messages came from.
	 * </p>
	 */
	private static final String TAG = URLRequestHelper.class.getSimpleName();

	/**
	 * <p>
	 * This is an interface class which is used in order to communicate with
	 * this {@code URLRequestHelper}.
	 * <p>
	 * 
	 */
	public interface URLRequestHandler {

		/**
		 * <p>
		 * A callback called in case of a successful response and content
		 * </p>
		 * 
		 * @param content
		 *            the content of the response
		 * @param contentType
		 *            the content type of the response
		 */
		void onResponseSuccessful(String content, String contentType);

		/**
		 * <p>
		 * A callback called on a bad response - a status code outside
		 * 200-300 or an empty response
		 * </p>
		 * 
		 * @param ex
		 *            the exception that was produces during the execution
		 */
		void onBadResponse(Exception ex);

		/**
		 * <p>
		 * The callback called on any exceptional situations when the requests
		 * fails or even can not be performed
		 * </p>
		 * 
		 * @param ex
		 *            the exception during the execution
		 */
		void onInvalidRequest(Exception ex);

		/**
		 * <p>
		 * A callback called when the request is cancelled
		 * </p>
		 * 
		 * @param ex
		 *            the exception
		 */
		void onCanceled(Exception ex);
	}

	/**
	 * <p>
	 * The URL to request
	 * </p>
	 */
	private URL url;
	
	/**
	 * <p>
	 * The URL request handler
	 * </p>
	 */
	private URLRequestHandler handler;
	
	/**
	 * cancel() may disconnect and null this while doRequest is using it.
	 */
	private HttpURLConnection connection = null;
	
	private boolean cancelled = false;
	
	/**
	 * <p>
	 * The class constructor defines which was the handler that will receive all
	 * the callbacks from the handling process and also - the URL of the
	 * request
	 * </p>
	 * 
	 * @param handler
	 *            the handler responsible for dealing with the callbacks
	 * @param url
	 *            the URL of the request
	 */
	public URLRequestHelper(URLRequestHandler handler, URL url) {
		this.handler = handler;
		this.url = url;
	}

	/**
	 * <p>
	 * This method aborts the URL request by disconnecting and "losing" the
	 * instance of the connection
	 * </p>
	 */
	public void cancel() { 
		// The flag is set before disconnecting so the read loop stops at its next line check.
		cancelled = true;
		disconnect();
		
		// onCanceled fires on every call, even when no request is running or it has already
		// finished.
		handler.onCanceled( new Exception("Cancelled") );
	}
	
	/**
	 * Failures while disconnecting are ignored, and the field is cleared only when disconnect
	 * returns normally.
	 */
	private void disconnect() {
		if( null != connection ) {
			try {
				connection.disconnect();
				connection = null;
			}
			catch( Exception e ) {}
		}
	}

	/**
	 * <p>
	 * Disables HTTP keep-alive on API levels below 8
	 * </p>
	 */
	private void configureKeepAlive() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
			// This is a process-wide system property and is never reset here.
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * <p>
	 * This is the main part of the request helper - performing the actual URL
	 * request
	 * </p>
	 */
	public void doRequest() {
		try {
			// Setting the "keep alive" configuration
			configureKeepAlive();

			// Open a HTTP connection to the URL
			connection = (HttpURLConnection) this.url.openConnection();

			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", Utils.getCurrentUserAgent());
			// Both timeouts are 30 seconds. Expiry arrives as SocketTimeoutException and goes to
			// onInvalidRequest.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setUseCaches(true);

			// Reading the status code sends the request.
			int response = connection.getResponseCode();
			// Codes 200 through 300 inclusive pass, so 300 counts as success, while 1xx and 301 or
			// higher go to onBadResponse without reading a body.
			if (response < 200 || response > 300) {
				handler.onBadResponse( new Exception("Bad response: " + response ));
				return;
			}

			// Get the size of our content. If it's 0 we don't bother using it.
			int contentSize = connection.getContentLength();
			// Only an explicit zero length is rejected. An unknown length, -1, as with chunked
			// responses, proceeds to reading.
			if (contentSize == 0) {
				handler.onBadResponse( new Exception("Empty response"));
				return;
			}

			// getURL reflects any followed redirect. A host change is only logged, and the content
			// is still delivered.
			if (!this.url.getHost().equals(connection.getURL().getHost())) {
				Logger.logWarning(TAG, "URLConnectionRedirect");
			}

			// Get the content
			StringBuilder content = new StringBuilder();

			BufferedReader bufferreader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			String line;

			// Lines are rejoined with "\n", so every result ends with a newline. If cancelled
			// mid-read, the partial content still goes to onResponseSuccessful.
			while (!cancelled && (line = bufferreader.readLine()) != null) {
				content.append(line).append("\n");
			}
			bufferreader.close();
			Logger.logDebug(TAG, "Response OK: " + response);
			Logger.logDebug(TAG, "Content type: " + connection.getContentType());
			handler.onResponseSuccessful(content.toString(), connection.getContentType());
		}
		catch (UnknownHostException e) {
			// most likely we're not connected to the internet. don't log.
			handler.onInvalidRequest(e);
		}
		catch (SocketTimeoutException e) {
			// most likely poor network coverage
			handler.onInvalidRequest(e);
		}
		catch (Exception e) {
			// The error body is logged only for this general case, not for unknown host or
			// timeout.
			logErrorStream();
			handler.onInvalidRequest(e);
		}
		finally {
			// The connection is always released, whether the request succeeded, failed or returned
			// early.
			disconnect();
		}
	}

	/**
	 * The error stream is read only when debug logging is on, and failures while reading it are
	 * ignored.
	 */
	private void logErrorStream() {
		// read the error stream if error happens - only if debug is enabled
		if (Logger.isDebugEnabled()) {
			StringBuilder errorBuffer = new StringBuilder();
			if (connection != null && connection.getErrorStream() != null) {
				try {
					InputStream errorStream = connection.getErrorStream();
					BufferedReader inBuffer = new BufferedReader(new InputStreamReader(errorStream));
					String line;

					while ((line = inBuffer.readLine()) != null) {
						errorBuffer.append(line).append("\n");
					}
					Logger.logDebug("HttpURLServerException: " + errorBuffer.toString());
					inBuffer.close();
				}
				catch (Exception eEaten) {
				}
			}
		}

	}

	/**
	 * <p>
	 * Getting the URL in the for of a String which is most likely going to be
	 * required when dealing with the callbacks
	 * </p>
	 * 
	 * @return the URL of the request as String
	 */
	public String getURL() {
		return url.toString();
	}
}
