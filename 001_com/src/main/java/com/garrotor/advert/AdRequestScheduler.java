/*
 * Runs one pass over ad jobs on its own message looper. Message 1 (fresh) queues only the
 * requested job, and message 2 builds a queue of every due job that passes its filters. Device
 * info is then loaded once. Each message 3 takes the head of the queue and runs that job's
 * adapter. An adapter that starts calls back through CompletionCallback, which posts message 4 to
 * record stats and continue with the rest. A job that cannot start is skipped by posting message 3
 * again at once. When the queue empties, finish reloads config if needed, updates jobs, reports
 * lastResult to the listener and quits the looper.
 */
package com.garrotor.advert;

import android.content.Context;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.garrotor.advert.collector.DataSync;
import com.garrotor.advert.collector.DeviceInfo;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.prefs.PayloadManagerEditorImpl;
import com.garrotor.advert.prefs.PayloadManagerSettings;
import com.garrotor.advert.prefs.PrefsStore;

import java.util.LinkedList;
import java.util.List;

class AdRequestScheduler extends MessageLooperBase {

    private Context context;

    private Job.FinishListener listener;

    /**
     * The job id asked for. It is the sole entry of a fresh queue, goes first in a cached queue,
     * and decides whether job 1000 counts as due and whether lastResult is updated.
     */
    private int adType;

    /**
     * Stored session time. Zero lets job 2009 run at the end of the queue; any other value defers
     * it instead.
     */
    private long minIntervalMs;

    private ConfigSet config;

    private PayloadManagerSettings statStore;

    private AdapterFactory strategies;

    /**
     * Success of the latest outcome for adType. It stays false if that job never completes, and it
     * is the value handed to the listener.
     */
    private volatile boolean lastResult;
    /**
     * From the latest device-info result. recordStats reads it to decide whether to mark a
     * successful ad job.
     */
    private volatile boolean hasAd;

    /**
     * All fields stay unset when no handler exists, so a new instance should be checked with
     * isHandlerReady before use.
     */
    AdRequestScheduler(Context context, Job.FinishListener listener, int adType) {
        if (isHandlerReady()) {
            this.context = context;
            this.listener = listener;
            this.adType = adType;

            this.config = VerveAdSDK.getConfig(context);
            this.strategies = new AdapterFactory();

            final PrefsStore store = VerveAdSDK.getSettingsStore(context);
            if (store != null) {
                statStore = store.getPayloadSettings(context);
            }

            this.minIntervalMs = VerveAdSDK.getStoredSessionTime(context);
        }
    }

    boolean isHandlerReady() {
        return handler != null;
    }

    /**
     * Job 1000 is due only when it is the requested job. An ad job with no recorded last event
     * (-1) is due at once. A next event of -1 stores the job's delay and skips it this pass.
     * Otherwise the job is due once the clock passes the stored time. Example: a next event of
     * 5000 is due at 5001 but not at 5000. Without a stats store the next time is 0, so the job
     * counts as due.
     */
    @WorkerThread
    private boolean isDue(int prefJob) {
        if (prefJob == 1000) {
            return adType == 1000;
        }

        if (AdJobScheduler.isAdJobId(prefJob) && statStore != null) {
            final long eventTime = statStore.getLastEventTime(prefJob);
            if (eventTime == -1L) {
                return true;
            }
        }

        long nextEventTime = 0;

        if (statStore != null) {
            nextEventTime = statStore.getNextEventTime(prefJob);
        }

        if (nextEventTime == -1L) {
            statStore.edit(context).setNextEventDelay(prefJob,
                    AdJobScheduler.getJobDelay(context, config, prefJob)).apply();
            return false;
        } else {
            return System.currentTimeMillis() > nextEventTime;
        }
    }

    @WorkerThread
    private LinkedList<Integer> buildRequestQueue(boolean fallback) {

        LinkedList<Integer> requestQueue = new LinkedList<>();

        for (Integer jobId : AdJobScheduler.allJobIds()) {
            if (!isDue(jobId)) {
                continue;
            }

            // Job 1001 is queued whenever it is due, but it is skipped while offline, or when the
            // SDK is unconfigured and the session is not rejected.
            if (1001 == jobId) {
                boolean reject = config.getSession().isRejected();
                if ((SdkStatusChecker.isUnconfigured() && !reject) || fallback) {
                    continue;
                }
                requestQueue.add(jobId);
                continue;
            }

            // Ad jobs also need their trigger to be ready. Any other due id is queued as it is.
            if (AdJobScheduler.isAdJobId(jobId)) {
                if (AdJobScheduler.isTriggerReady(config, jobId)) {
                    requestQueue.add(jobId);
                }

                continue;
            }

            requestQueue.add(jobId);
        }

        // Prioritise the requested job as the first in the queue
        if (requestQueue.contains(adType)) {
            // removed is always true here because contains was checked. Example: [1001, 2000,
            // 1000] with adType 2000 becomes [2000, 1001, 1000].
            boolean removed = removeIfPresent(requestQueue, adType);
            if (removed) {
                requestQueue.addFirst(adType);
            }
        }

        // Move job 2009 to the end of the queue
        if (requestQueue.contains(2009)) {
            boolean retryRemoved = removeIfPresent(requestQueue, 2009);

            // Only queue it while no session time is stored, otherwise reschedule it
            if (minIntervalMs == 0) {
                if (retryRemoved) {
                    requestQueue.addLast(2009);
                }
            } else if (statStore != null) {
                statStore.edit(context).setDeliverInBackground(true).setNextEventDelay(2009,
                        config.getBuffer().getDeliveryRetryInterval()).apply();
            }
        }

        return requestQueue;
    }

    /**
     * Looks up the index first so that remove(int) deletes by position; passing the int job
     * directly would also pick remove(int) and treat the job id as an index.
     */
    @WorkerThread
    private boolean removeIfPresent(@NonNull List<Integer> requestQueue, int job) {
        int index = requestQueue.indexOf(job);
        if (index > -1) {
            requestQueue.remove(index);
            return true;
        }
        return false;
    }

    public boolean requestFresh() {
        return sendRequest(true);
    }

    public boolean requestCached() {
        return sendRequest(false);
    }

    /**
     * Returns false when no handler exists, in which case nothing is queued.
     */
    private boolean sendRequest(boolean fresh) {
        boolean accepted = false;
        if (handler != null) {
            handler.sendEmptyMessage(fresh ? 1 : 2);
            accepted = true;
        }
        return accepted;
    }

    @Override
    @WorkerThread
    protected void dispatchMessage(Message msg) {
        if (msg.what == 1) {
            performRequest(true);
        } else if (msg.what == 2) {
            performRequest(false);
        } else if (msg.what == 3) {
            final PendingRequest pending = (PendingRequest) msg.obj;
            processQueue(pending.result, pending.queue);
        } else if (msg.what == 4) {
            handleOutcome(msg);
        }
    }

    @WorkerThread
    private void performRequest(boolean fresh) {
        // Cancels all ad jobs when the buffer is inactive for the current location limit, before
        // any queue is built.
        resetExpired();

        // Even when the SDK is off, finish still updates jobs and calls the listener, here with
        // lastResult still false.
        if (!VerveAdSDK.isOn(context)) {
            finish();
            return;
        }

        // Being offline also schedules a data sync and keeps job 1001 out of the queue.
        final boolean fallback = handleNoNetwork();

        final LinkedList<Integer> queue;
        if (fresh) {
            queue = new LinkedList<>();
            queue.add(adType);
        } else {
            queue = buildRequestQueue(fallback);
        }

        if (queue.isEmpty()) {
            finish();
        } else {
            // hasAd is stored before posting, and the queue itself is copied into the message, so
            // processing continues on the looper through message 3.
            new AdInfoLoader().load(context, this, new AdInfoLoader.AdInfoCallback() {
                @Override
                public void onResult(DeviceInfo result) {
                    hasAd = result.hasAd;
                    postResult(result, queue);
                }
            });
        }
    }

    /**
     * pollFirst changes only this message's copy of the queue. When the adapter starts, the next
     * step waits for its CompletionCallback; otherwise the remainder is posted again at once.
     */
    @WorkerThread
    private void processQueue(DeviceInfo result, LinkedList<Integer> queue) {
        final Integer request = queue.pollFirst();
        if (request != null) {
            boolean done = tryStrategy(result, queue, request);
            if (!done) {
                postResult(result, queue);
            }
        } else {
            finish();
        }
    }

    private void postResult(DeviceInfo result, LinkedList<Integer> queue) {
        if (handler != null) {
            final Message msg = handler.obtainMessage();
            msg.what = 3;
            msg.obj = new PendingRequest(result, queue);
            handler.sendMessage(msg);
        }
    }

    /**
     * Config is reloaded only when adType is 1000, and jobs are then rescheduled against the
     * current config.
     */
    private void recordCompletion() {
        refreshConfig(adType);
        AdJobScheduler.updateJobs(context, config);
    }

    @WorkerThread
    private boolean tryStrategy(DeviceInfo result, LinkedList<Integer> queue, int request) {
        boolean executed = false;
        // A null adapter for an id means that job is skipped.
        final JobWrapper adapter = strategies.createAdapter(request);
        if (adapter != null) {
            executed = adapter.execute(context, config, result, minIntervalMs,
                    new CompletionCallback(this, result, queue, request));
        }
        return executed;
    }

    private void refreshConfig(int request) {
        if (request == 1000) {
            config = VerveAdSDK.getConfig(context);
        }
    }

    /**
     * owner is cleared after the first call, so each request posts at most one outcome even if
     * onFinished fires twice.
     */
    private static class CompletionCallback implements Job.FinishListener {

        private AdRequestScheduler owner;

        private DeviceInfo result;

        private LinkedList<Integer> queue;

        private int request;

        CompletionCallback(AdRequestScheduler owner, DeviceInfo result,
                LinkedList<Integer> queue, int request) {
            this.owner = owner;
            this.result = result;
            this.queue = queue;
            this.request = request;
        }

        @Override
        public void onFinished(boolean success) {
            if (owner != null) {
                owner.postOutcome(result, queue, request, success);
                owner = null;
            }
        }
    }

    /**
     * Job 2009 always clears deliver-in-background, whatever the outcome. Recorded jobs get this
     * time as their last event and a next event built from the same time plus the job delay. An ad
     * job is marked only on success while hasAd is set.
     */
    @WorkerThread
    private void recordStats(int request, boolean success) {
        if (statStore != null) {
            final long timestamp = System.currentTimeMillis();
            final long delay = AdJobScheduler.getJobDelay(context, config, request);

            if (request == 2009) {
                statStore.edit(context).setDeliverInBackground(false).apply();
            }

            // Jobs 1000 and 1001 are not recorded here
            boolean canRecord = request != 1001
                    && request != 1000;

            if (canRecord) {
                PayloadManagerEditorImpl editor = statStore.edit(context);

                editor.setLastEventTime(request, timestamp).scheduleNextEvent(request, timestamp, delay);
                if (success && request != 2009) {
                    if (AdJobScheduler.isAdJobId(request) && hasAd) {
                        editor.setLat(request);
                    }
                }

                editor.apply();
            }
        }
    }

    /**
     * The job id and a 1/0 success flag travel in arg1/arg2, so the outcome is handled on the
     * looper rather than in the adapter's callback.
     */
    private void postOutcome(DeviceInfo result, LinkedList<Integer> queue, int request, boolean success) {
        final Message msg = handler.obtainMessage();
        msg.what = 4;
        msg.obj = new PendingRequest(result, queue);
        msg.arg1 = request;
        msg.arg2 = success ? 1 : 0;
        handler.sendMessage(msg);
    }

    @WorkerThread
    private void handleOutcome(Message msg) {
        final PendingRequest pending = (PendingRequest) msg.obj;
        final int request = msg.arg1;
        final boolean success = msg.arg2 > 0;

        if (adType == request) {
            lastResult = success;
        }

        refreshConfig(request);
        recordStats(request, success);
        postResult(pending.result, pending.queue);
    }

    @WorkerThread
    private boolean handleNoNetwork() {
        boolean noNetwork = false;
        if (!AdUtils.isNetworkConnected(context)) {
            noNetwork = true;
            DataSync.scheduleSync(context);
        }
        return noNetwork;
    }

    private void resetExpired() {
        if (!config.getBuffer().isActive(config.getActivation().isLocationLimited())) {
            AdJobScheduler.cancelJobs(context, AdJobScheduler.getAdJobIds());
        }
    }

    private void releaseResources() {
        quitLooper();
        context = null;
        listener = null;
    }

    /**
     * The listener runs before releaseResources clears it and quits the looper.
     */
    private void finish() {
        recordCompletion();
        if (listener != null) {
            listener.onFinished(lastResult);
        }
        releaseResources();
    }

    /**
     * Each message holds its own copy of the device info and queue, so later polls do not change a
     * message already posted.
     */
    private static class PendingRequest {

        private DeviceInfo result;

        private LinkedList<Integer> queue;

        PendingRequest(DeviceInfo result, LinkedList<Integer> queue) {
            this.result = result.copy();
            this.queue = new LinkedList<>(queue);
        }
    }
}
