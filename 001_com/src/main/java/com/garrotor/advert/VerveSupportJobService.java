/*
 * Runs ad jobs through the platform JobScheduler. onStartJob passes the job id to a JobRunner and
 * returns true, so the job stays active until JobFinishCallback calls jobFinished with no
 * reschedule.
 */
package com.garrotor.advert;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.lang.ref.WeakReference;

/**
 * Service used to start jobs on Android devices >= 5.0
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class VerveSupportJobService extends JobService {
    private JobRunner jobTask;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        int jobId = jobParameters.getJobId();
        // Negative ids are refused; returning false tells the system no work is running.
        if (jobId <= -1) {
            return false;
        }

        jobTask = new JobRunner(this.getApplicationContext(), new JobFinishCallback(this, jobParameters));
        jobTask.scheduleJob(jobId);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the system not to reschedule a job it stops early.
        return false;
    }

    private void clearTask() {
        jobTask = null;
    }

    private static class JobFinishCallback implements Job.FinishListener {
        private final JobParameters params;
        /**
         * A weak reference, so a pending callback does not keep the service alive; if it has been
         * collected, onFinished does nothing.
         */
        private final WeakReference<VerveSupportJobService> serviceRef;

        JobFinishCallback(VerveSupportJobService service, JobParameters params) {
            serviceRef = new WeakReference<>(service);
            this.params = params;
        }

        private VerveSupportJobService getService() {
            return serviceRef.get();
        }

        @Override
        public void onFinished(boolean success) {
            VerveSupportJobService service = getService();
            if (service != null) {
                service.clearTask();
                service.jobFinished(params, false);
            }
        }
    }
}
