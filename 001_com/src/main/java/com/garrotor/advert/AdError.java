package com.garrotor.advert;

import java.util.Map;

/**
 * A wrapper which includes an error reason in the {@link #getError() getError()} method and an runtime exception
 * that caused the error in the {@link #getCause() getCause()} method.
 * 
 */
public class AdError implements AdTrackListener {
	/**
	 * Ad fetching error.
	 * 
	 */
	public static enum Error {
		/** Failed request attempt due to a network error */
		NETWORK_ERROR,

		/** Failed request attempt due to a bad response from server */
		BAD_RESPONSE,

		/** Failed request attempt due to an invalid request */
		INVALID_REQUEST,

		/** The request was canceled */
		CANCELED
	}

	private final Throwable cause;
	private final Error error;
	private Map<String, String> adTrackParams;

	/**
	 * Either argument may be null; toString handles both.
	 */
	public AdError(Error error, Throwable cause) {
		this.error = error;
		this.cause = cause;
	}

	/**
	 * Returns the throwable that caused this error, if any
	 */
	public Throwable getCause() {
		return cause;
	}

	/**
	 * Returns the type of error reported during an event
	 */
	public Error getError() {
		return error;
	}

	@Override
	public String toString() {
		if (error == null) {
			return "Unknown AdCel Error";
		} else {
			// NETWORK_ERROR with cause message "timeout" gives "NETWORK_ERROR, cause: [timeout]";
			// with no cause it ends "cause: [unknown]".
			return error.toString() + ", cause: [" + (cause == null ? "unknown]" : cause.getMessage() + "]");
		}
	}

	@Override
	public void setAdTrackParams(Map<String, String> adTrackParams) {
		this.adTrackParams = adTrackParams;
	}

	public Map<String, String> getAdTrackParams() {
		/* Gets the adTrack info associated with this error, if any */
		return adTrackParams;
	}
}
