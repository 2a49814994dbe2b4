package com.garrotor.advert.collector;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.AdJobScheduler;
import com.garrotor.advert.Job;
import com.garrotor.advert.JobWrapper;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.config.SuppDataConfig;
import com.garrotor.advert.config.BaseConfig;
import com.garrotor.advert.config.ValueSection;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.config.IntervalConfig;
import com.garrotor.advert.internal.AdUtils;

/**
 * The SDK's data jobs: the collection job of each collector (its type is the job id), delivery of
 * the collected payloads (job 2009) and the syncs the SDK runs when its mode changes.
 */
public final class DataSync {

    /**
     * One collector of each type: they tell the job ids and config classes of the data jobs.
     */
    private static final Collector<?>[] COLLECTORS = {new BatteryCollector(), new DeviceCollector(),
            new SettingsCollector(), new DemographicsCollector(), new ApplicationDetailsCollector(),
            new NetworkStatisticsReport()};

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
        for (Collector<?> collector : COLLECTORS) {
            if (collector.getType() == type) {
                return new JobWrapper<>(new CollectJob(type));
            }
        }
        return null;
    }

    /**
     * The collector of the given type for a session, with its section of the supplemental data
     * config.
     */
    @Nullable
    static Collector<?> newCollector(int type, @NonNull Context context, long sessionId, @NonNull SuppDataConfig buffer) {
        switch (type) {
            case 2000:
                return new BatteryCollector(context, sessionId, buffer.battery);
            case 2001:
                return new DeviceCollector(context, sessionId, buffer.device);
            case 2002:
                return new SettingsCollector(context, sessionId, buffer.settings);
            case 2005:
                return new DemographicsCollector(context, sessionId, buffer.demographics);
            case 2006:
                return new ApplicationDetailsCollector(context, sessionId, buffer.applicationDetails);
            case 2008:
                return new NetworkStatisticsReport(context, sessionId, buffer.networkStatistics);
            default:
                return null;
        }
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

    /**
     * Runs one collector: when the config enables its section (include/exclude) and its collection
     * interval (0: never) has passed since it last kept a payload, a payload of the session is
     * built and kept. It succeeds only when a payload was kept.
     */
    private static final class CollectJob implements Job<Void, Job.Callback<DeliveryResult, DeliveryResult>> {
        private final int type;

        CollectJob(int type) {
            this.type = type;
        }

        @Override
        public int getJobType() {
            return type;
        }

        @Override
        public boolean execute(Context context, ConfigSet configSet, DeviceInfo deviceInfo, long startTimeMillis,
                               Job.Callback<DeliveryResult, DeliveryResult> callback) {
            boolean kept = false;
            Collector<?> collector = newCollector(type, context, startTimeMillis, configSet.getBuffer());
            if (collector != null) {
                ValueSection section = configSet.getBuffer().getSection(collector.getSectionClass());
                BaseConfig loader = configSet.findConfig(collector.getIntervalConfigClass());
                long interval = loader instanceof IntervalConfig ? ((IntervalConfig) loader).getInterval() : 0L;
                if (section != null && section.isEnabled() && interval > 0
                        && System.currentTimeMillis() - collector.getLastCollectTime(context) >= interval) {
                    kept = collector.load();
                }
                collector.release();
            }
            if (kept) {
                callback.onSuccess(new DeliveryResult());
            } else {
                callback.onError(new DeliveryResult());
            }
            return true;
        }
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
