/*
 * Sends a collector's payload to a configured endpoint off the calling thread and reports success
 * back on the caller's looper. upload() starts an UploadTask on the shared AsyncTask thread pool.
 * In the background the task builds the URL from config and device data, opens a connection and
 * writes the collected payload, optionally gzip-compressed, or as cipher output in Base64 text.
 * Any 2xx status counts as success, and onPostExecute hands the result to a Handler on the
 * creating thread's looper, or the main looper, then drops the uploader reference.
 */
package com.garrotor.advert.appinfo;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.collector.DeviceInfo;
import com.garrotor.advert.config.CipherConfig;
import com.garrotor.advert.config.AnalyticsAppDetailsConfig;
import com.garrotor.advert.crypto.EncryptionCipherProvider;
import com.garrotor.advert.internal.AdRequestOptions;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.AdInfoReader;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;

public class AppInfoUploader extends CipherConfig implements EncryptionCipherProvider {

    private Cipher cipher;
    protected Context context;
    private String partnerKeyword;

    AppInfoUploader(Context context, String partnerKeyword) {
        this.context = context;
        this.partnerKeyword = partnerKeyword;
    }

    private synchronized Cipher getCipher() {
        // Created once from the context and partner keyword and then reused; synchronized so that
        // concurrent uploads do not build two instances.
        if (cipher == null) {
            cipher = createCipher(context, partnerKeyword);
        }
        return cipher;
    }

    <T extends BaseCollector> boolean upload(@NonNull final T payload, @NonNull final SendCallback callback) {
        // Returns false only if starting the task throws. The upload outcome itself arrives later
        // through the callback.
        boolean ret = true;
        try {
            new UploadTask<>(payload, this, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable th) {
            ret = false;
        }
        return ret;
    }

    /*
     * Upload task: incapsulates config loading and payload sending
     */
    @VisibleForTesting
    static class UploadTask<T extends BaseCollector> extends AsyncTask<Void, Void, Boolean> {

        private SendCallback callback;
        /**
         * Looper of the thread that built the task, or null if that thread has none; the result is
         * posted there.
         */
        private Looper looper;
        private T payload;
        private AppInfoUploader uploader;
        /**
         * When false, the body is encrypted and Base64-encoded and Content-Type carries only the
         * charset. When true, the raw JSON is written with JSON headers.
         */
        private boolean encrypted;

        UploadTask(@NonNull T payload, @NonNull AppInfoUploader uploader, @NonNull SendCallback callback) {
            this.uploader = uploader;
            this.payload = payload;
            this.callback = callback;
            this.looper = Looper.myLooper();
        }

        @VisibleForTesting
        String buildUrl(Context context, @NonNull String url) {
            // Keeps the config URL up to its "?noEnc=1" marker or its first "?", then appends a
            // new query. For example, "path?a=1" becomes "path?platform=android&osVersion=...".
            // The builder holds only query parameters, so its string starts with "?".
            String queryUrl = url;
            int qIndex = queryUrl.indexOf("?noEnc=1");
            boolean enc = true;
            if (qIndex > -1) {
                enc = false;
            } else {
                qIndex = queryUrl.indexOf('?');
            }
            if (qIndex > -1) {
                queryUrl = queryUrl.substring(0, qIndex);
            }
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("platform", "android")
                    .appendQueryParameter("osVersion", Build.VERSION.RELEASE)
                    .appendQueryParameter("region", Locale.getDefault().getCountry())
                    .appendQueryParameter("sdkVersion", VerveAdSDK.sdkVersion());
            // retrieve device info
            String uiValue = null;
            // If device info cannot be read, no ui parameter is sent.
            try {
                DeviceInfo info = new AdInfoReader().read(context);
                // The advertising id goes out as "ui" only when the user does not limit ad tracking.
                if (info != null && !info.limitAdTracking) {
                    uiValue = info.advertisingId;
                }
            } catch (Throwable th) {
            }
            if (!AdUtils.isBlank(uiValue)) {
                builder.appendQueryParameter("ui", uiValue);
            }
            builder.appendQueryParameter("bundleID", context.getPackageName());
            if (!AdUtils.isBlank(uploader.partnerKeyword)) {
                builder.appendQueryParameter("partnerKeyword", uploader.partnerKeyword);
            }
            // Uses the same "versionName:versionCode" text as the payload's appVersion field.
            builder.appendQueryParameter("appVersion", AppInfoCollector.getAppVersion(context));
            AdUtils.addPrivacyParam(context, builder);

            queryUrl += builder.build().toString();
            return queryUrl;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            if (uploader == null) {
                return result;
            }
            // open connection for sending app details
            HttpURLConnection connection = null;
            OutputStream stream = null;
            Writer osw = null;
            try {
                AnalyticsAppDetailsConfig sdkConfig = SdkReflector.getSdkConfig().getAppInfoConfig();
                // The string this config method returns serves as the base endpoint URL.
                String confUrl = sdkConfig.normalizeFilters();
                String urlSpec = buildUrl(uploader.context, confUrl);
                AdRequestOptions.ConnectionParams params = new AdRequestOptions.ConnectionParams();
                params.mode = 0;
                params.retries = 8;
                connection = AdRequestOptions.openConnection(urlSpec, params);
                connection.setRequestProperty("Accept-Language", "en-us");
                // set user agent
                connection.setRequestProperty("User-Agent", AdUtils.buildSdkUserAgent(uploader.context));
                // Chunked mode with the default chunk size lets the body be written without a
                // known length, since the gzip or encrypted output size is not computed first.
                connection.setChunkedStreamingMode(0);
                if (encrypted) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    connection.setRequestProperty("Accept", "application/json");
                } else {
                    connection.setRequestProperty("Content-Type", "charset=UTF-8");
                }

                // A compression value of 1 turns on gzip and its header; any other value sends the
                // body uncompressed.
                if (sdkConfig.getCompression() == 1) {
                    connection.setRequestProperty("Content-Encoding", "gzip");
                    stream = new GZIPOutputStream(connection.getOutputStream());
                } else {
                    stream = connection.getOutputStream();
                }
                osw = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
                if (encrypted) {
                    osw.write(payload.collect());
                } else {
                    // encrypt payload
                    byte[] encrypted = uploader.getCipher().doFinal(payload.collect().getBytes("UTF-8"));
                    byte[] base64CryptData = Base64.encode(encrypted, Base64.NO_WRAP);
                    String out = new String(base64CryptData, "UTF-8");
                    osw.write(out);
                }
                // Any failure while building, connecting or writing is swallowed. The finally
                // block still closes the streams, and the response code decides the result.
                osw.flush();
            } catch (Throwable th) {
            } finally {
                // Closing the writer closes the chain beneath it, and closing a GZIPOutputStream
                // writes its trailer, so the body is complete before the response code is read.
                if (osw != null) {
                    try {
                        osw.close();
                    } catch (IOException ignore) {
                    }
                    osw = null;
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignore) {
                    }
                    stream = null;
                }
            }
            if (connection != null) {
                try {
                    // get response code
                    int code = connection.getResponseCode();
                    // Only 2xx counts as success, so 204 gives true while 304 or 500 give false. A
                    // failure to read the code leaves the result false.
                    result = code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE;
                } catch (Throwable t) {
                }
            }

            return result;
        }

        /**
         * Posts the result to the saved looper, falling back to the main looper for threads
         * without one. The callback is cleared after its first call so it fires once, and the
         * uploader reference is dropped right away.
         */
        protected void deliverResult(final Boolean result) {
            if (callback != null) {
                if (looper == null) {
                    looper = Looper.getMainLooper();
                }
                new Handler(looper).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(result);
                            callback = null;
                        }
                    }
                });
            }
            // free reference to this uploader
            uploader = null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            deliverResult(aBoolean);
        }
    }
}
