/*
 * Handles broadcasts only when an action is present, the SDK is on and tracking is not restricted.
 * A boot-completed action schedules a job through AdJobScheduler. A "verve_job_" action is
 * relayed, unchanged, to VerveSupportIntentService through WakeLockManager.
 */
package com.garrotor.advert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.WakeLockManager;

/**
 * Receives boot complete and scheduled job events.
 */
public final class VerveSupportReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignore the intent if SDK is not enabled
        if (null == intent || null == intent.getAction() || !VerveAdSDK.isOn(context)) {
            return;
        }

        if (AdUtils.isTrackingRestricted(context)) {
            return;
        }

        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (action.contains("BOOT_COMPLETED")) {
                AdJobScheduler.scheduleJob(context, false, 4000, 60000L);
            } else if (action.startsWith("verve_job_")) {
                // The action is copied so the service can parse the job id from it.
                Intent service = new Intent(context, VerveSupportIntentService.class);
                service.setAction(action);
                WakeLockManager.getInstance().startService(context, service);
            }
        }
    }
}
