/*
 * Fetches an ad on a background thread and reports it to an AdListener on the main thread.
 * doInBackground calls fetchAds, which prepares the request and calls fetch; fetch opens the
 * connection and reads it through HttpResponseReader. TaskConnectionListener callbacks store the
 * outcome in the adResponse and adError fields, which deliverResponse later reads to choose the
 * listener callback. The open connection is kept in a field under the task's lock, so
 * cancelRequest and onCancelled can close it. When statistics are enabled, a NetworkSession times
 * the request and is saved after delivery.
 */
package com.garrotor.advert;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.garrotor.advert.collector.StatisticsStore;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.internal.AdRequestOptions;
import com.garrotor.advert.internal.AdRequestSetup;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.HttpResponseReader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

class GetAdsTask extends AsyncTask<AdRequest, Void, AdResponse> {

    private final String adUrl;
    @Nullable
    private final String userAgent;
    private final AdListener listener;
    /**
     * Once set, deliverResponse returns without notifying the listener.
     */
    private volatile boolean cancelled = false;
    /**
     * Held weakly so a pending task does not keep the context alive; if the context is gone when
     * fetch runs, fetch throws and the result is reported as BAD_RESPONSE.
     */
    private final WeakReference<Context> contextRef;

    private AdError adError;
    private AdResponse adResponse;
    private volatile HttpURLConnection connection = null;

    private NetworkSession tracker = null;

    private AdRequestOptions.ConnectionParams trackingInfo;

    GetAdsTask(String url, @Nullable String ua, AdListener listener, Context context) {
        this.adUrl = url;
        this.userAgent = ua;
        this.listener = listener;
        contextRef = new WeakReference<Context>(context);
        trackingInfo = new AdRequestOptions.ConnectionParams();
        trackingInfo.requestType = 2;
    }

    synchronized void setTrackingInfo(AdRequestOptions.ConnectionParams info) {
        trackingInfo = info;
        // The given object is changed in place: its requestType is overwritten with 2, the same
        // value the constructor sets on the default one.
        trackingInfo.requestType = 2;
    }

    @Override
    protected void onCancelled() {
        // Closing the input stream and then disconnecting stops a read still in progress; a
        // failure in either step is only logged, so the other step still runs.
        synchronized (this) {
            cancelled = true;
            if (connection != null) {
                try {
                    if (connection.getInputStream() != null) {
                        connection.getInputStream().close();
                    }
                } catch (Exception e) {
                    VerveLog.verbose("GetAdsTask-onCancelled: " + e.getMessage());
                } finally {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        VerveLog.verbose("GetAdsTask-onCancelled, disconnect: " + e.getMessage());
                    }
                }
                connection = null;
            }
        }

        super.onCancelled();
    }

    protected AdResponse fetchAds(AdRequest... request) {
        AdRequest adRequest = request[0];
        Context adRequestContext = contextRef.get();

        if (adRequestContext != null) {
            AdRequestSetup requestSetup = new AdRequestSetup();
            requestSetup.apply(adRequest, adRequestContext);

            // The warning is logged only for debuggable apps with limit ad tracking on, and it
            // does not stop the request.
            if (AdUtils.isDebuggableApp(adRequestContext)
                    && AdInfoLoader.getAdInfo(adRequestContext).limitAdTracking) {
                VerveLog.warn(adRequestContext.getResources().getString(R.string.warning_lat_enabled));
            }
        }

        AdResponse response = null;
        // An error already set by a listener callback is replaced here when fetch rethrows its
        // exception; for example, an IOException passed to onRequestCancelled first sets CANCELED
        // and then becomes NETWORK_ERROR.
        try {
            response = fetch(adRequest);
        } catch (IOException e) {
            adError = new AdError(AdError.Error.NETWORK_ERROR, e);
        } catch (XmlPullParserException e) {
            adError = new AdError(AdError.Error.BAD_RESPONSE, e);
        } catch (Exception other) {
            adError = new AdError(AdError.Error.BAD_RESPONSE, other);
        }

        // Any error gets the request and network id headers from the connection, if one was
        // opened.
        if (adError != null) {
            synchronized (this) {
                attachTrackParams(connection, adError);
            }
        }

        return response;
    }

    void cancelRequest(boolean mayInterruptIfRunning) {
        cancel(mayInterruptIfRunning);

        synchronized (this) {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private AdResponse fetch(AdRequest request) throws Exception {
        NetworkSession.NetworkType type;
        final HttpURLConnection conn;

        // Opening and storing the connection under the lock keeps cancelRequest and onCancelled
        // from acting on a half-set field.
        synchronized (this) {
            Context adRequestContext = contextRef.get();

            if (adRequestContext != null) {
                type = NetworkSession.detectNetworkType(adRequestContext);
            } else {
                throw new Exception();
            }

            conn = request.openConnection(adUrl, userAgent, trackingInfo, adRequestContext);
            connection = conn;
        }

        TaskConnectionListener listener = new TaskConnectionListener();
        HttpResponseReader reader = new HttpResponseReader(listener, conn);

        try {
            // Failures while setting up statistics are swallowed, so they never stop the fetch; a
            // session is created only when the stats interval is positive and network statistics
            // are enabled.
            ConfigSet configSet = VerveAdSDK.getConfig(contextRef.get());

            if (configSet.getStatsInterval().getInterval() > 0L
                && configSet.getBuffer().networkStatistics.isEnabled()) {

                String scheme = (adUrl.startsWith("https") ? "https" : "http");

                tracker = new NetworkSession(scheme,
                                             NetworkSession.RequestType.ADCEL_DISPLAY,
                                             (type != null ? type : NetworkSession.NetworkType.UNKNOWN));
            }
        } catch (Exception e) {
            // ignore
        }

        reader.read();

        // once we read the stream back we can set the tracker to end as we have completed the task
        try {
            if (tracker != null)
                tracker.markEnded();
        } catch (Exception e) {
            // ignore
        }

        // This check relies on read() having run the listener callbacks; a stored exception is
        // rethrown so that fetchAds maps it to an AdError.
        Exception lastException = listener.getException();

        if (lastException != null) {
            throw lastException;
        }

        return adResponse;
    }

    protected void deliverResponse(AdResponse response) {
        super.onPostExecute(response);

        if (cancelled) {
            return;
        }

        // An error takes precedence over the response, and an empty response is reported as no ad
        // rather than as a load.
        if (adError != null) {
            listener.onAdError(adError);
        } else if (adResponse.isEmpty()) {
            listener.onNoAdReturned(adResponse);
        } else {
            listener.onAdLoaded(adResponse);
        }

        Context context = contextRef.get();

        // The sample is recorded only after the listener has been notified, so a cancelled task
        // records nothing.
        if (tracker != null && context != null) {
            try {
                StatisticsStore.recordSample(context, tracker);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private class TaskConnectionListener implements HttpResponseReader.ResponseCallback {

        private Exception exception;

        @Override
        public void onRequestCancelled(Exception e) {
            exception = e;
            adError = new AdError(AdError.Error.CANCELED, e);
        }

        @Override
        public void onInvalidRequest(URLConnection connection, Exception e) {
            exception = e;
            // Unlike onRequestCancelled, this error and the bad-response error carry no cause; the
            // exception is kept only in the listener, for fetch to rethrow.
            adError = new AdError(AdError.Error.INVALID_REQUEST, null);
        }

        @Override
        public void onBadResponse(URLConnection connection, Exception e) {
            exception = e;
            adError = new AdError(AdError.Error.BAD_RESPONSE, null);

            synchronized (this) {
                attachTrackParams(GetAdsTask.this.connection, adError);
            }
        }

        @Override
        public void onResponse(URLConnection connection) {
            adResponse = new AdResponse();

            String contentType = connection.getContentType();

            // A text/plain reply leaves adResponse empty without parsing; the comparison is exact,
            // so a content type with parameters such as a charset is parsed.
            if (contentType != null && "text/plain".equals(contentType)) {
                return;
            }

            try {
                adResponse.parse(connection);

                // Tracking headers are attached to the response only when the server declares a
                // zero-length body.
                if (connection.getContentLength() == 0) {
                    synchronized (this) {
                        attachTrackParams(GetAdsTask.this.connection, adResponse);
                    }
                }
            } catch (Exception e) {
                this.exception = e;
            }
        }

        public Exception getException() {
            return exception;
        }
    }

    private void attachTrackParams(URLConnection connection, AdTrackListener trackListener) {
        if (connection == null || trackListener == null) return;

        String requestId = null;
        try {
            requestId = AdRequestOptions.getHeader(connection, "x-vrv-request-id");
        } catch (Exception e) {
            //ignore
        }

        String networkId = null;
        try {
            networkId = AdRequestOptions.getHeader(connection, "x-vrv-network-id");
        } catch (Exception e) {
            //ignore
        }

        Map<String, String> trackParams = new HashMap<>();

        // The keys r and adnet are added only for non-empty headers; a request id alone yields a
        // one-entry map, and with neither header the listener is not called.
        if (!TextUtils.isEmpty(requestId)) trackParams.put("r", requestId);
        if (!TextUtils.isEmpty(networkId)) trackParams.put("adnet", networkId);

        if (!trackParams.isEmpty()) trackListener.setAdTrackParams(trackParams);
    }

    @Override
    protected void onPostExecute(AdResponse response) {
        deliverResponse(response);
    }

    @Override
    protected AdResponse doInBackground(AdRequest... requests) {
        return fetchAds(requests);
    }

}
