package com.garrotor.advert;

/**
 * Callbacks carrying the MRAID state after a state change or after a processed close.
 */
public interface MRAIDListener {

	/**
	 * Notifies the listener about a new ad state
	 */
	public void onStateChange(MRAIDState state);

	/**
	 * Notifies the listener about a processed MRAID.close() command
	 */
	public void onClose(MRAIDState state);
}
