package com.garrotor.advert;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.garrotor.advert.collector.DeviceInfo;
import com.garrotor.advert.config.ConfigResponse;
import com.garrotor.advert.config.ConfigLoader;
import com.garrotor.advert.config.ConfigSet;

/**
 * Job that loads the configuration and updates the scheduled jobs with the result
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class AdFetcher implements Job<Object, Job.Callback<AdFetcher.AdResult,Job.JobError>> {

    static class AdResult implements Job.JobResult {

    }

    /**
     * meta and timeout are ignored; the load always uses a new DeviceInfo and 0.
     */
    @Override
    public boolean execute(final @NonNull Context context, final @NonNull ConfigSet config, final @Nullable DeviceInfo meta, final long timeout, final @Nullable Callback<AdResult,JobError> callback) {
        return fetchAd(context, config, callback);
    }

    private boolean fetchAd(@NonNull final Context context, final @NonNull ConfigSet config, @Nullable final Callback<AdResult,JobError> callback) {
        // Both outcomes reschedule the jobs and report success. Both results are cast to ConfigResponse,
        // so the loader must deliver ConfigResponse instances.
        return new ConfigLoader().execute(context, config, new DeviceInfo(), 0, new Callback() {
            public void handleSuccess(ConfigResponse slot) {
                ConfigSet result = slot.getSettings();
                // A slot without settings falls back to the config that was loaded.
                if (result == null) {
                    result = config;
                }
                AdJobScheduler.updateJobs(context, result);
                callback.onSuccess(new AdResult());
            }

            public void handleError(ConfigResponse slot) {
                AdJobScheduler.updateJobs(context, config);
                callback.onSuccess(new AdResult());
            }

            @Override
            public void onError(JobError result) {
                handleError((ConfigResponse) result);
            }

            @Override
            public void onSuccess(JobResult result) {
                handleSuccess((ConfigResponse) result);
            }
        });
    }

    @Override
    public int getJobType() {
        return 4000;
    }

}
