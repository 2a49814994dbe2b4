package com.garrotor.advert.prefs;

import android.content.Context;

import androidx.annotation.NonNull;

public final class PayloadManagerSettings extends SettingsBase<PayloadManagerEditorImpl> {

	PayloadManagerSettings(@NonNull Context context) {
		super(context, PayloadManagerEditorImpl.class);
	}

	@Override
	String getPrefsName() {
		return "PayloadManager.Settings";
	}

	@Override
	String getPrefsKey() {
		return "gfhhgfajklsa";
	}

	/**
	 * Gets whether the SDK will deliver its payloads in the background.
	 *
	 * @return True if the SDK will deliver in the background.
	 */
	public boolean isDeliverInBackground() {
		return getBooleanValue("PayloadManager.DeliverInBackground", false, true);
	}

	public int getDeliveryFailCount() {
		return getIntValue("PayloadManager.DeliveryFailCount", 0, true);
	}

	public long getLastEventTime(int payloadType) {
		// -1 marks a payload type with no recorded event.
		return getLongValue("PayloadManager.LastEventTime" + payloadType, -1L, true);
	}

	public long getNextEventTime(int payloadType) {
		return getLongValue("PayloadManager.NextEventTime" + payloadType, -1L, true);
	}

	/**
	 * Returns the milliseconds left until the stored next event time, which is negative once that
	 * time has passed. Example: stored 6000 at now 5000 gives 1000. A non-positive stored value,
	 * including -1 when unset, is returned unchanged.
	 */
	public long getNextEventDelay(int payloadType) {
		long time = getNextEventTime(payloadType);
		if (time > 0) {
			time = time - System.currentTimeMillis();
		}
		return time;
	}

	/**
	 * Use to detect for limited ad tracking state.
	 *
	 * @param payloadType type to query for
	 * @return true if the payload type is marked for limited ad tracking
	 */
	public boolean isLat(int payloadType) {
		return getBooleanValue("PayloadHandler.LAT" + payloadType, false, true);
	}
}
