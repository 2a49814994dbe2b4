/*
 * Fires tracking URLs as HTTP requests after expanding macros in each one. Each request runs as an
 * AsyncTask on a fresh single-thread executor created per batch, so one batch's requests go out
 * one after another. Results go back through an optional listener held weakly: onSuccess for a 200
 * response, onFailure otherwise. fireVideoEvent stores the event code in the ad's macros before
 * pinging its notify URLs, so that value is available when their macros are expanded.
 */
package com.garrotor.advert.vast;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.internal.AdRequestOptions;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class UrlPinger {

    /**
     * Tracking data fetch result listener
     */
    public interface PingListener {

        /**
         * Called when tracking url has been successfully fetched
         * @param url Data url to fetch
         */
        void onSuccess(String url);

        /**
         * Called when tracking url fetch fails
         * @param url Data url to fetch
         * @param errorMessage Error while fetching the url
         */
        void onFailure(String url, String errorMessage);

    }

    /**
     * A null or empty list returns before any executor is created. Entries whose URI is empty are
     * skipped later, in fireUrl.
     */
    static void fireUriIds(@Nullable List<BaseUriId> uriIds, @NonNull Macros macros, @Nullable PingListener listener) {
        if (uriIds == null || uriIds.isEmpty()) {
            return;
        }

        // A new executor per call keeps this batch's pings in order, but separate calls get
        // separate threads and can run at the same time.
        Executor executor = new SerialExecutor();
        for (BaseUriId uriId : uriIds) {
            fireUrl(executor, uriId.getUri(), macros, listener);
        }
    }

    static void fireUrls(@Nullable List<String> urls, @NonNull Macros macros, @Nullable PingListener listener) {
        if (urls == null || urls.isEmpty()) {
            return;
        }

        Executor executor = new SerialExecutor();
        for (String url : urls) {
            fireUrl(executor, url, macros, listener);
        }
    }

    static void fireVideoEvent(@NonNull VideoAd ad, int event) {
        // fireUrls expands macros synchronously on this thread, so every notify URL is expanded
        // with this event code set.
        ad.macros.setErrorCode(event);

        UrlPinger.fireUrls(ad.getNotifyUrls(), ad.macros, null);
    }

    private static void fireUrl(Executor executor, String url, @NonNull Macros macros, @Nullable PingListener listener) {
        if (!TextUtils.isEmpty(url)) {
            // Macros are expanded on the calling thread before queuing, so later changes to the
            // macros do not alter requests already queued.
            new UrlFetchTask(listener).executeOnExecutor(executor, macros.expandMacros(url));
        }
    }

    /**
     * Fetches url data.
     */
    private static final class UrlFetchTask extends AsyncTask<String, Void, UrlFetchTask.FetchResult> {

        private WeakReference<PingListener> listenerRef;

        UrlFetchTask(PingListener listener) {
            // The weak reference lets the listener be collected while the request is running. If
            // it is gone by completion, the result is simply dropped.
            listenerRef = new WeakReference<>(listener);
        }

        protected FetchResult fetchUrl(String... urls) {
            String url = urls[0];
            FetchResult result = new FetchResult(url);
            AdRequestOptions.ConnectionParams params = new AdRequestOptions.ConnectionParams();
            // The 15000 ms timeout is handed to AdRequestOptions along with the connection.
            params.timeout = 15000;

            HttpURLConnection connection = null;
            try {
                connection = AdRequestOptions.openConnection(url, params);

                int statusCode = connection.getResponseCode();
                // Any status other than 200, including other 2xx codes, is recorded as an error.
                // Example: a 204 response becomes "status code: 204".
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    result.error = "status code: " + statusCode;
                }
            } catch (Throwable t) {
                // If the Throwable's message is null, error stays null, and deliverResult then
                // takes the success branch because the error is empty.
                result.error = t.getMessage();
            } finally {
                if (connection != null){
                    // Disconnecting in finally releases the connection whether the request
                    // returned normally or threw.
                    connection.disconnect();
                }
            }
            return result;
        }

        protected void deliverResult(@NonNull FetchResult result) {
            PingListener listener = listenerRef.get();
            if (listener != null) {
                if (TextUtils.isEmpty(result.error)) {
                    listener.onSuccess(result.url);
                } else {
                    listener.onFailure(result.url, result.error);
                }
            }
        }

        @Override
        protected void onPostExecute(@NonNull FetchResult result) {
            // AsyncTask runs onPostExecute on the main thread, so listener callbacks always arrive
            // there.
            deliverResult(result);
        }

        @Override
        protected FetchResult doInBackground(String... url) {
            return fetchUrl(url);
        }

        static class FetchResult {
            String url;
            String error;

            FetchResult(String url) {
                this.url = url;
            }
        }
    }

    /**
     * An {@link Executor} that runs asynchronous tasks one after the other.
     */
    private static class SerialExecutor implements Executor {

        /**
         * Each SerialExecutor owns its own single-thread executor. Tasks given to it run in
         * submission order on that one thread.
         */
        private Executor delegate = Executors.newSingleThreadExecutor();

        @Override
        public void execute(@NonNull Runnable command) {
            delegate.execute(command);
        }
    }

}
