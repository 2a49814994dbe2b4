package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;

/**
 * Write side of PayloadManagerSettings, so each key must match the key its getter reads. The
 * payload type is appended to the key as a decimal number.
 */
public class PayloadManagerEditorImpl extends DelegatingSettingsEditor implements PayloadManagerEditor {

	PayloadManagerEditorImpl(@NonNull SettingsEditor delegate) {
		super(delegate);
	}

	/**
	 * Set whether the SDK will deliver its payloads in the background.
	 *
	 * @param deliverInBackground If the SDK should deliver in the background.
	 */
	@NonNull
	public PayloadManagerEditorImpl setDeliverInBackground(boolean deliverInBackground) {
		putBoolean("PayloadManager.DeliverInBackground", deliverInBackground, true);
		return this;
	}

	@NonNull
	public PayloadManagerEditorImpl setDeliveryFailCount(int fails) {
		putInt("PayloadManager.DeliveryFailCount", fails, true);
		return this;
	}

	/**
	 * Stores the time of the last event for the payload type.
	 *
	 * @param payloadType type
	 * @param time        event time
	 * @return Editor instance
	 */
	@NonNull
	public PayloadManagerEditorImpl setLastEventTime(int payloadType, long time) {
		putLong("PayloadManager.LastEventTime" + payloadType, time, true);
		return this;
	}

	@NonNull
	public PayloadManagerEditorImpl setNextEventDelay(int payloadType, long delay) {
		// A timeInput of 0 makes the delay relative to the current time.
		return scheduleNextEvent(payloadType, 0, delay);
	}

	@NonNull
	public PayloadManagerEditorImpl scheduleNextEvent(int payloadType, long timeInput, long delay) {
		// a positive delay is added to the given time, or to the current time if none is given
		long time = delay;
		// A zero or negative delay is stored as it is. Example: delay 5000 with timeInput 0 at now
		// 1000 stores 6000.
		if (delay > 0) {
			time = timeInput > 0 ? timeInput : System.currentTimeMillis();
			time += delay;
		}
		putLong("PayloadManager.NextEventTime" + payloadType, time, true);
		return this;
	}

	/**
	 * Mark the payload type for limited ad tracking
	 *
	 * @param payloadType type to mark
	 * @return Editor instance
	 */
	@NonNull
	public PayloadManagerEditorImpl setLat(int payloadType) {
		// Only true is ever written here. clearLat removes the key, so isLat then falls back to
		// false.
		putBoolean("PayloadHandler.LAT" + payloadType, true, true);
		return this;
	}

	@NonNull
	public PayloadManagerEditorImpl clearLat(int payloadType) {
		remove("PayloadHandler.LAT" + payloadType);
		return this;
	}

}
