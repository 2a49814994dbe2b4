package com.garrotor.advert.collector;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.AdJobScheduler;
import com.garrotor.advert.Job;
import com.garrotor.advert.JobWrapper;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.internal.AdUtils;

/**
 * The SDK's data jobs: delivery of the collected payloads (job 2009) and the syncs the SDK
 * runs when its mode changes.
 */
public final class DataSync {

    private DataSync() {
    }

    /**
     * @return the job of the given data job id, or null for an id with no job
     */
    @Nullable
    public static JobWrapper<?, ?, ?, ?> create(int type) {
        if (type == 2009) {
            return new JobWrapper<>(new DeliveryJob());
        }
        return null;
    }

    /**
     * Delivers the data kept since the session time with the current config.
     */
    public static void syncSince(@NonNull Context context, long sessionTime, long lastSyncTime, @Nullable Job.DoneCallback callback) {
        new UploadManager().deliver(context, VerveAdSDK.getConfig(context), callback);
    }

    /**
     * Delivers the kept data with the given config (the one in force while it was collected).
     */
    public static void syncConfig(@NonNull Context context, long sessionTime, @NonNull ConfigSet config, @Nullable Job.DoneCallback callback) {
        new UploadManager().deliver(context, config, callback);
    }

    /**
     * Drops every kept payload.
     */
    public static void clearStoredData(@NonNull Context context) {
        context.getSharedPreferences(Collector.PAYLOAD_STORE, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Schedules the delivery job after the config's retry interval, for when there is no network now.
     */
    public static void scheduleSync(@NonNull Context context) {
        ConfigSet config = VerveAdSDK.getConfig(context);
        AdJobScheduler.scheduleJob(context, AdUtils.isMuteMode(context, config), 2009, config.getBuffer().getDeliveryRetryInterval());
    }

    static final class DeliveryResult implements Job.JobResult, Job.JobError {
    }

    private static final class DeliveryJob implements Job<Void, Job.Callback<DeliveryResult, DeliveryResult>> {
        @Override
        public int getJobType() {
            return 2009;
        }

        @Override
        public boolean execute(Context context, ConfigSet configSet, DeviceInfo deviceInfo, long startTimeMillis,
                               final Job.Callback<DeliveryResult, DeliveryResult> callback) {
            new UploadManager().deliver(context, configSet, new Job.DoneCallback() {
                @Override
                public void onDone(boolean result) {
                    if (result) {
                        callback.onSuccess(new DeliveryResult());
                    } else {
                        callback.onError(new DeliveryResult());
                    }
                }
            });
            return true;
        }
    }
}
