/*
 * Adapts a Job to the runner's FinishListener. execute passes the call to the wrapped job with a
 * ResultForwarder and returns the job's own boolean. On success or error, the forwarder hands the
 * result and a new empty JobContext to the JobCallback if one is set. Otherwise it reports true or
 * false to the finish listener once.
 */
package com.garrotor.advert;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.collector.DeviceInfo;

/**
 *  Wraps a job and forwards its result to a finish listener.
 */
public class JobWrapper
        <REQ_VALUES,
                RES_VALUES extends Job.JobResult,
                JOB_ERROR extends Job.JobError,
                VERVE_JOB extends Job<REQ_VALUES, Job.Callback<RES_VALUES, JOB_ERROR>>> {

    private final VERVE_JOB job;
    /**
     * Captured when execute is called, so a callback assigned later does not affect a job already
     * started.
     */
    @Nullable
    private JobCallback<RES_VALUES, JOB_ERROR> listener;

    public JobWrapper(@NonNull VERVE_JOB job) {
        this.job = job;
    }

    boolean execute(Context context,
                    ConfigSet configSet,
                    DeviceInfo deviceInfo,
                    long startTimeMillis,
                    Job.FinishListener listener) {

        return
                this.job.execute
                        (
                                context,
                                configSet,
                                deviceInfo,
                                startTimeMillis,
                                new ResultForwarder<RES_VALUES, JOB_ERROR>
                                        (
                                                listener,
                                                this.listener
                                        )
                        );
    }

    private static class ResultForwarder
            <RES_VALUES extends Job.JobResult,
                    JOB_ERROR extends Job.JobError> implements Job.Callback<RES_VALUES, JOB_ERROR> {

        private JobCallback<RES_VALUES, JOB_ERROR> responseListener;
        private Job.FinishListener listener;

        ResultForwarder(Job.FinishListener listener,
                        @Nullable
                                JobCallback<RES_VALUES, JOB_ERROR> responseListener) {

            this.listener = listener;
            this.responseListener = responseListener;
        }

        /**
         * When a JobCallback is present, the finish listener is not called here.
         */
        @Override
        public void onSuccess(RES_VALUES results) {
            if (this.responseListener != null) {
                this.responseListener.onSuccess(
                        results,
                        new JobCallback.JobContext() {
                        }
                );
            } else {
                this.finish(true);
            }
        }

        @Override
        public void onError(JOB_ERROR error) {
            if (this.responseListener != null) {
                this.responseListener.onError(
                        error,
                        new JobCallback.JobContext() {
                        }
                );
            } else {
                this.finish(false);
            }
        }

        /**
         * Clears both references after the first report, so a second success or error does not
         * notify the finish listener again.
         */
        private void finish(boolean status) {
            if (this.listener != null) {
                this.listener.onFinished(status);
                this.listener = null;
            }
            this.responseListener = null;
        }

    }
}
