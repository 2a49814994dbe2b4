package com.garrotor.advert;

import android.content.Context;

import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.collector.DeviceInfo;

/**
 * Interface for job classes
 *
 * @param <REQ_VALUES> request class
 * @param <CALLBACK> interface for receiving result and error
 */
public interface Job<REQ_VALUES, CALLBACK extends Job.Callback> {

    /**
     * Result and error types are bound to the marker interfaces JobResult and JobError.
     */
    interface Callback<RES_VALUES extends JobResult, ERROR extends  JobError> {
        void onSuccess(RES_VALUES results);
        void onError(ERROR error);
    }

    interface JobResult {}
    interface JobError {}

    /**
     * Receives one flag telling whether the job succeeded.
     */
    interface FinishListener {
        void onFinished(boolean success);
    }

    /**
     * Told once a piece of background work is done, with whether it succeeded.
     */
    interface DoneCallback {
        void onDone(boolean result);
    }

    int getJobType();

    /**
     * JobWrapper passes this boolean back unchanged and hands in its own callback.
     */
    boolean execute(Context context,
                    ConfigSet configSet,
                    DeviceInfo deviceInfo,
                    long startTimeMillis,
                    CALLBACK callback);
}
