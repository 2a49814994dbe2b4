package com.garrotor.advert.payload;

import android.app.PendingIntent;
import android.content.Context;

import com.garrotor.advert.AdJobScheduler;
import com.garrotor.advert.adattribution.ScheduleHelper;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.collector.DeviceInfo;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.Logger;

/**
 * The support service's data collection and delivery: alarms (start_collect per collected kind,
 * start_deliver) at the configured intervals; each alarm hands the collection or the delivery to
 * the SDK's data job of that kind and sets its alarm again.
 */
public final class PayloadManager {

	/** Collected kinds ("PayloadCollect" names), their data jobs and alarm request codes. */
	private static final String[] COLLECT_NAMES = {"settings", "device", "battery", "location"};
	private static final int[] COLLECT_JOBS = {2002, 2001, 2000, 1001};
	private static final int[] COLLECT_CODES = {ScheduleHelper.DEF_SETTINGS_REQUEST_CODE,
			ScheduleHelper.DEF_DEVICE_REQUEST_CODE, ScheduleHelper.DEF_BATTERY_REQUEST_CODE,
			ScheduleHelper.DEF_LOCATION_REQUEST_CODE};
	private static final int DELIVERY_JOB = 2009;

	private final Context context;
	private final PendingIntent[] collectIntents = new PendingIntent[COLLECT_NAMES.length];
	private PendingIntent deliverIntent;
	private DeviceInfo latInfo;
	private ConfigSet configuration;
	private String sessionId;

	public PayloadManager(Context context, DeviceInfo latInfo, ConfigSet configuration) {
		this.context = context.getApplicationContext();
		this.latInfo = latInfo;
		this.configuration = configuration;
		scheduleAll();
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setLatInfo(DeviceInfo latInfo) {
		this.latInfo = latInfo;
	}

	public void reInit(ConfigSet configuration) {
		this.configuration = configuration;
		scheduleAll();
	}

	public void startCollect(String collectName) {
		for (int i = 0; i < COLLECT_NAMES.length; i++) {
			if (COLLECT_NAMES[i].equals(collectName)) {
				Logger.logDebug("PayloadManager - collect " + collectName);
				runJob(COLLECT_JOBS[i]);
				scheduleCollect(i);
				return;
			}
		}
		Logger.logDebug("PayloadManager - nothing collects " + collectName);
	}

	public void onDeliverCommand() {
		Logger.logDebug("PayloadManager - deliver");
		runJob(DELIVERY_JOB);
		scheduleDelivery();
	}

	public void clear() {
		for (int i = 0; i < collectIntents.length; i++) {
			ScheduleHelper.cancelEvent(context, collectIntents[i]);
			collectIntents[i] = null;
		}
		ScheduleHelper.cancelEvent(context, deliverIntent);
		deliverIntent = null;
	}

	private void scheduleAll() {
		for (int i = 0; i < COLLECT_NAMES.length; i++) {
			scheduleCollect(i);
		}
		scheduleDelivery();
	}

	private void scheduleCollect(int index) {
		long interval = getCollectInterval(COLLECT_NAMES[index]);
		if (interval > 0) {
			collectIntents[index] = ScheduleHelper.scheduleEvent(context, collectIntents[index], interval,
					VerveSupportService.ACTION_START_COLLECT, COLLECT_CODES[index], "PayloadCollect", COLLECT_NAMES[index]);
		}
	}

	private void scheduleDelivery() {
		deliverIntent = ScheduleHelper.scheduleEvent(context, deliverIntent, configuration.getBuffer().getDeliveryInterval(),
				VerveSupportService.ACTION_START_DELIVER, ScheduleHelper.DEF_DELIVER_REQUEST_CODE);
	}

	private long getCollectInterval(String collectName) {
		if ("settings".equals(collectName)) {
			return configuration.getPlayer().getInterval();
		} else if ("device".equals(collectName)) {
			return configuration.getDevice().getInterval();
		} else if ("battery".equals(collectName)) {
			return configuration.getPlacement().getInterval();
		}
		return configuration.getLocationConfig().getInterval();
	}

	private void runJob(int jobId) {
		AdJobScheduler.scheduleJob(context, AdUtils.isMuteMode(context, configuration), jobId, 0);
	}
}
