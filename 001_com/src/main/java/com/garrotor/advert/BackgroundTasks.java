package com.garrotor.advert;

import android.os.AsyncTask;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

/**
 * This class provides helper methods to conveniently run background tasks providing callbacks to deliver results on the main thread.
 */
public final class BackgroundTasks {

    /**
     * Execute the callback, on a background thread.
     *
     * @param <T> The type of value passed into the callback.
     * @param value The value passed into the callback.
     * @param callback The code to run on a background thread.
     */
    public <T> void runAsync(T value, ValueCallback<T> callback)
    {
        // The value becomes a one-element varargs array, and doInBackground passes its first
        // element to doWork.
        VoidTask<T> task = new VoidTask<T>(callback);
        task.executeTask(value);
    }

    /**
     * Implement this class to give the system code to run on a background thread. Once the work is
     * done, onDone() is called on the UI (main) thread.
     *
     * @param <T> The type of parameter passed to doWork().
     */
    public static abstract class ValueCallback<T> {

        /**
         * Override this to implement the work that needs to be done on a background thread.
         *
         * @param value The value passed to {@link BackgroundTasks#runAsync(Object, ValueCallback)} method.
         */
        @WorkerThread
        public abstract void doWork(T value);

        /**
         * Override this to respond to the completion of doWork().
         */
        public void onDone() { };
    }

    /**
     * Run the providing of the result on a background thread and once done deliver the result on
     * the main thread.
     *
     * @param provider The class providing the result of some work processed on a background thread.
     */
    public <T> void fetchAsync(ResultProvider<T> provider)
    {
        ResultTask<T> task = new ResultTask<T>(provider);
        task.startExecution();
    }

    /**
     * Execute the callback on a background thread without passing a value; doWork() receives null.
     *
     * @param callback The code to run on a background thread.
     */
    public void runVoidAsync(ValueCallback<Void> callback)
    {
        VoidTask<Void> task = new VoidTask<Void>(callback);
        // An empty array makes doInBackground see length 0, so doWork receives null.
        task.executeTask(new Void[0]);
    }

    /**
     * An implementation of the Provider pattern doing background work to obtain a result T on a background
     * thread, then delivering that result on the main thread.
     *
     * @param <T> The result type.
     */
    public static abstract class ResultProvider<T>
    {
        /**
         * Compute a resulting value from performing work on a background thread.
         * @return the result of doing the work on a background thread.
         */
        @WorkerThread
        public abstract T compute();

        /**
         * A callback to implement to gain access to the result once the background work is done.
         * @param val The result of running the background work.
         */
        public abstract void onResult(@Nullable T val);
    }

    /**
     * Generic AsyncTask to execute code on a background thread, using a {@link ValueCallback} to do work.
     */
    private static final class VoidTask<T> extends AsyncTask<T, Void, Void>
    {
        /**
         * May be null. The task then still runs but does nothing, and onDone is skipped.
         */
        private ValueCallback<T> callback;

        VoidTask(ValueCallback<T> cb)
        {
            callback = cb;
        }

        /**
         * Call the callback to do work on the background thread.
         *
         * @param t The single value passed to the work method as a parameter.
         * @return Always null.
         */
        @Override
        @SafeVarargs
        protected final Void doInBackground(T... t)
        {
            // Anything thrown by doWork is swallowed, so onPostExecute still runs and onDone is
            // still reached.
            try {
                if (callback != null)
                    callback.doWork(t == null || t.length == 0 ? null : t[0]);
            } catch (Throwable tr) {}
            return null;
        }

        /**
         * At the end of the execution of the task on the background thread, the callback is
         * notified on the main thread.
         * @param v Unused.
         */
        @Override
        protected void onPostExecute(Void v)
        {
            super.onPostExecute(v);
            notifyComplete();
        }

        /**
         * Exceptions from onDone are swallowed so they cannot escape onto the main thread.
         */
        private void notifyComplete() {
            if (callback != null) {
                try {
                    callback.onDone();
                } catch (Throwable t) {
                }
            }
        }

        /**
         * If the task cannot be started, onDone is called directly on the calling thread rather
         * than the main thread, so the callback still hears about completion.
         */
        @SafeVarargs
        private final void executeTask(T... e)
        {
            try {
                executeOnExecutor(THREAD_POOL_EXECUTOR, e);
            } catch (Throwable t) {
                notifyComplete();
            }
        }
    }

    /**
     * Generic AsyncTask to execute code on a background thread, implemented in a ResultProvider.
     */
    private static final class ResultTask<T> extends AsyncTask<Void, Void, T>
    {
        private ResultProvider<T> provider;

        ResultTask(ResultProvider<T> cb)
        {
            provider = cb;
        }

        /**
         * Called on the background thread to process the work and then return the result.
         * @param voids No parameters.
         * @return The result of the work performed on the background thread.
         */
        @Override
        protected T doInBackground(Void... voids)
        {
            try {
                // A throwing compute() and a compute() that returns null both deliver null, so
                // onResult cannot tell them apart.
                return provider != null ? provider.compute() : null;
            } catch (Throwable t) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(@Nullable T val) {
            super.onPostExecute(val);
            deliverResult(val);
        }

        private void deliverResult(@Nullable T val) {
            if (provider != null) {
                try {
                    provider.onResult(val);
                } catch (Throwable tr) {
                }
            }
        }

        /**
         * If starting fails, onResult(null) runs at once on the calling thread, not on the main
         * thread.
         */
        private void startExecution() {
            try {
                executeOnExecutor(THREAD_POOL_EXECUTOR);
            } catch (Throwable t) {
                deliverResult(null);
            }
        }
    }

}
