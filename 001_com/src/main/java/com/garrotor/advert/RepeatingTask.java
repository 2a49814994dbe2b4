/*
 * Calls onTick repeatedly, with a fixed delay, on a Handler of the thread that called start. After
 * each tick a new Handler and runnable are built and posted, unless the task is one-shot or a stop
 * came in during the tick. stop() called during onTick only sets a flag, and the stop takes effect
 * once the tick returns.
 */
package com.garrotor.advert;

import android.os.Handler;

public abstract class RepeatingTask {
    private TickRunnable task;
    private Handler handler;
    private int delayMillis;
    private boolean running;
    private boolean stopAfterRun;
    /**
     * Volatile flags let a stop issued during onTick be detected when the tick ends.
     */
    private volatile boolean executing;
    private volatile boolean restartPending;

    public abstract void onTick();

    private void cancelTask() {
        if (task != null) {
            task.cancel();
            if (handler != null) {
                handler.removeCallbacks(task);
            }
            task = null;
        }
        handler = null;
    }

    /**
     * Cancels any earlier runnable first, so at most one pending tick exists. new Handler() binds
     * to the calling thread's looper.
     */
    private void scheduleTask() {
        cancelTask();
        handler = new Handler();
        task = new TickRunnable();
    }

    public void start(int intervalMillis) {
        if (!running) {
            running = true;
            delayMillis = intervalMillis;
            scheduleTask();
            postNext();
        }
    }

    /**
     * If the task is already running, start does nothing, and only the flag is set; the running
     * schedule then stops after its next tick.
     */
    public void startOnce(int delayMillis) {
        stopAfterRun = true;
        start(delayMillis);
    }

    private void postNext() {
        if (handler != null && task != null) {
            handler.postDelayed(task, delayMillis);
        }
    }

    /**
     * During a tick this only records the request; the tick itself calls stop again once onTick
     * returns.
     */
    public void stop() {
        if (!executing) {
            running = false;
            stopAfterRun = false;
            cancelTask();
        } else {
            restartPending = true;
        }
    }

    public boolean isRunning() {
        return running;
    }

    private class TickRunnable implements Runnable {
        private volatile boolean active = true;

        @Override
        public void run() {
            if (active) {
                executing = true;
                onTick();
                executing = false;

                // The order of checks is: a deferred stop, then repeating, then a one-shot end.
                if (restartPending) {
                    restartPending = false;
                    stop();
                } else if (!stopAfterRun) {
                    scheduleTask();
                    postNext();
                } else {
                    stop();
                }

            }
        }

        public void cancel() {
            active = false;
        }
    }
}
