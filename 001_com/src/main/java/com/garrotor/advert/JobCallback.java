package com.garrotor.advert;

/**
 * Declare contract of job callback to be notified when
 * {@link Job} succeeds or ends with an error.
 */
interface JobCallback<RES_VALUES extends Job.JobResult, JOB_ERROR extends Job.JobError> {

    /**
     * Called when {@link Job} is completed.
     *
     * @param values the job result
     * @param context context
     */
    void onSuccess(RES_VALUES values, JobContext context);

    /**
     * Called when {@link Job} ended with an error.
     * @param t error
     * @param context context
     */
    void onError(JOB_ERROR t, JobContext context);

    /**
     * Context passed along with the job results.
     */
    interface JobContext {

    }
}
