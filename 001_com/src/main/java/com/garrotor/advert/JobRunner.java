/*
 * Runs one ad-request job per runner on its own HandlerThread. scheduleJob and scheduleJobNow post
 * a message carrying the job id and a fresh/cached flag. The worker thread then builds an
 * AdRequestScheduler with a FinishCallback and starts it. Whether the start fails or the job later
 * finishes, the worker looper quits and the result is posted to the optional FinishListener on the
 * constructing thread's looper. After that listener runs, the listener reference is cleared, so
 * each runner reports at most one outcome through its ListenerHandler.
 */
package com.garrotor.advert;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Random;

/**
 * Runner class that can execute a job request method in a worker thread.
 */
class JobRunner {
    /**
     * Volatile because the thread that builds the runner writes these fields while the worker
     * thread uses them.
     */
    private volatile JobHandler handler;

    private volatile Looper looper;
    private Context context;
    private AdRequestScheduler currentJob;
    private ListenerHandler listenerHandler;

    JobRunner(@NonNull Context context, @Nullable Job.FinishListener listener) {
        this.context = context;
        final HandlerThread t = new HandlerThread("VEH[" + Math.abs(new Random().nextInt()) + "]");
        t.start();
        looper = t.getLooper();
        handler = new JobHandler(looper);
        if (listener != null) {
            // Binds delivery to Looper.myLooper(), so when a listener is passed, the constructing
            // thread must have a Looper.
            listenerHandler = new ListenerHandler(Looper.myLooper(), listener, new PostCallback() {
                @Override
                void onFinished() {
                    clearListener();
                }
            });
        }
    }

    JobRunner(@NonNull Context context) {
        this(context, null);
    }

    /**
     * Submits job request to the worker thread.
     * <p>
     * The job is executed later on the worker thread's looper.
     * </p>
     */
    public void scheduleJob(int jobId) {
        sendJobMessage(jobId, false);
    }

    public void scheduleJobNow(int jobId) {
        sendJobMessage(jobId, true);
    }

    /**
     * arg1 carries the job id and arg2 encodes fresh as 1 and cached as 0. Once the looper has
     * quit, messages sent here are no longer handled.
     */
    private void sendJobMessage(int jobId, boolean fresh) {
        Message m = handler.obtainMessage();
        m.arg1 = jobId;
        m.arg2 = (fresh ? 1 : 0);
        handler.sendMessage(m);
    }

    /**
     * Runs on the worker thread. A scheduler whose handler is not ready counts as a failure
     * without any request being attempted.
     */
    private void handleJobMessage(Message msg) {
        int jobId = msg.arg1;
        boolean requestFresh = (msg.arg2 == 1);
        currentJob = new AdRequestScheduler(context, new FinishCallback(this, jobId), jobId);
        boolean success = false;

        if (currentJob.isHandlerReady()) {
            success = (requestFresh ? currentJob.requestFresh() : currentJob.requestCached());
        }

        if (!success) {
            failJob(jobId);
        }
    }

    /**
     * Failure path: drops the scheduler and context, stops the worker thread, then reports false.
     */
    private void failJob(int jobId) {
        reset();
        quitLooper(jobId, "can't start");
        notifyListener(false);
    }

    private void reset() {
        currentJob = null;
        context = null;
    }

    private void quitLooper(int extra, String reason) {
        if (looper != null) {
            looper.quit();
        }
    }

    private void notifyListener(boolean sessionStatus) {
        if (listenerHandler != null) {
            listenerHandler.dispatchResult(sessionStatus);
        }
    }

    private void clearListener() {
        listenerHandler = null;
    }

    /**
     * owner is nulled after the first call, so later onFinished calls are ignored and the listener
     * is notified only once.
     */
    private static class FinishCallback implements Job.FinishListener {
        private JobRunner owner;
        private int jobId;

        FinishCallback(JobRunner owner, int jobId) {
            this.owner = owner;
            this.jobId = jobId;
        }

        @Override
        public void onFinished(boolean status) {
            if (owner == null) {
                return;
            }
            owner.quitLooper(jobId, "jobs finished");
            owner.notifyListener(status);
            owner = null;
        }
    }

    private final class JobHandler extends Handler {
        JobHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleJobMessage(msg);
        }
    }

    /**
     * Records the constructing thread's looper so that onFinished runs back on that thread, after
     * the listener call has completed.
     */
    private abstract static class PostCallback {
        private Looper looper;

        private PostCallback() {
            looper = Looper.myLooper();
        }

        void postAction() {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    onFinished();
                }
            });
        }

        abstract void onFinished();
    }

    private static final class ListenerHandler extends Handler {
        private Job.FinishListener listener;
        private PostCallback doneCallback;

        ListenerHandler(Looper callbackLooper, Job.FinishListener listener, PostCallback callback) {
            super(callbackLooper);
            this.listener = listener;
            this.doneCallback = callback;
        }

        /**
         * The listener call is posted to the callback looper. The follow-up that clears the
         * runner's listener reference is posted after it, not run inline.
         */
        private void dispatchResult(final boolean success) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFinished(success);
                        if (doneCallback != null) {
                            doneCallback.postAction();
                        }
                    }
                }
            });

        }
    }
}
