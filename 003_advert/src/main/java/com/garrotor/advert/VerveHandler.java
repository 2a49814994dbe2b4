package com.garrotor.advert;

import android.os.Handler;

import com.garrotor.advert.internal.Logger;

/**
 * Class to do some background job on repeat
 */
public abstract class VerveHandler {

    /**
     * Handler for scheduling
     */
    private Handler handler;

    /**
     *  Runnable for invocation
     */
    private RepeatRunnable runnable;

    /**
     * Interval to invoke in millis
     */
    private int timeoutMs;

    /**
     * Is something running at the moment?
     */
    private boolean running;

    /**
     * Is next run supposed to be single shot?
     */
    private boolean singleShot;

    /**
     * Is execute method currently running (invoked but not finished)
     */
    private volatile boolean executing;

    /**
     * Stop request received, but still executing
     */
    private volatile boolean stopRequested;

    /**
     * Control method that should be implemented by subclasses
     */
    public abstract void execute();

    /**
     * Marking the runnable inactive also stops a run that was already dequeued, which
     * removeCallbacks cannot prevent.
     */
    private void cancelCallbacks() {
        if (runnable != null) {
            runnable.cancel();
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
            runnable = null;
        }
        handler = null;
    }

    /**
     * Runnable that can be called on repeat basis
     */
    private class RepeatRunnable implements Runnable {

        private volatile boolean active = true;

        @Override
        public void run() {
            if (active) {
                // While execute() runs, a call to stopRepeat is deferred until execute returns.
                executing = true;
                execute();
                executing = false;

                if (stopRequested) {
                    stopRequested = false;
                    stopRepeat();
                    return;
                }

                if (!singleShot) {
                    // Each cycle gets a fresh Handler and runnable, and the previous runnable is
                    // deactivated.
                    resetHandler();
                    scheduleNext();
                } else {
                    stopRepeat();
                }
            }
        }

        public void cancel() {
            active = false;
        }
    };

    private void resetHandler() {
        cancelCallbacks();
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has a Looper, such as the main thread.
        handler = new Handler();
        runnable = new RepeatRunnable();
    }

    public void repeatDelayed(int timeoutMs) {
        // While a run is scheduled, further calls are ignored until stopRepeat.
        if (!running) {
            running = true;
            this.timeoutMs  = timeoutMs;
            resetHandler();
            scheduleNext();
        } else {
            Logger.logInfo("VerveHandler is already running, call stopRepeat first");
        }
    }

    public void single(int timeoutMs) {
        singleShot = true;
        repeatDelayed(timeoutMs);
    }

    private void scheduleNext() {
        if (handler != null && runnable != null) {
            // The same timeoutMs is used for every interval of a repeat.
            handler.postDelayed(runnable, timeoutMs);
        }
    }

    public void stopRepeat() {
        if (!executing) {
            running = false;
            singleShot = false;
            cancelCallbacks();
        } else {
            stopRequested = true;
        }
    }

}
