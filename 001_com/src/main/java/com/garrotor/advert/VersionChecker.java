/*
 * Checks in the background whether a newer release tag exists and informs the developer.
 * checkVersion starts an AsyncTask on the thread pool only when AdUtils allows a check. The task
 * fetches the tags list and takes the first tag's name through readVersionName. It compares that
 * name with the built-in version by stripping dots. On the UI thread it shows the resulting
 * message only at INFO log level and when the SDK is configured, and logs it at info level in
 * either case.
 */
package com.garrotor.advert;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.garrotor.advert.internal.AdRequestOptions;
import com.garrotor.advert.internal.AdUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for checking SDK version
 */

class VersionChecker {

    /**
     * Anything thrown while starting the task is swallowed, so a version check can never crash the
     * host app.
     */
    void checkVersion(@NonNull Context context) {
        if (AdUtils.shouldCheckVersion(context)) {
            try {
                new VersionCheckTask(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Throwable e) {
                // App shall simply not crash on Exceptions here
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8, then closes both the reader and the stream whatever the
     * outcome. An empty array or a missing name throws to the caller.
     */
    @VisibleForTesting
    synchronized String readVersionName(InputStream is) throws Exception {
        BufferedReader in = null;
        String latestVersion = null;

        try {
            in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();

            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                sb.append(inputLine);
            }

            String responseString = sb.toString();

            // This parses the json data we receive from our request
            JSONArray jsonArray = new JSONArray(responseString);
            JSONObject latestTagObj = (JSONObject) jsonArray.get(0);
            String tagName = (String) latestTagObj.get("name");

            if (!TextUtils.isEmpty(tagName)) {
                // The first character is dropped, so a tag "v3.9.0" yields "3.9.0".
                latestVersion = tagName.substring(1);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // noop
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // noop
                }
            }
        }

        return latestVersion;
    }

    /**
     * Both references are weak, so a pending network call does not keep the context or checker
     * alive.
     */
    private static class VersionCheckTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<Context> contextRef;
        private final WeakReference<VersionChecker> ownerRef;

        VersionCheckTask(Context context, VersionChecker parent) {
            contextRef = new WeakReference<>(context);
            ownerRef = new WeakReference<>(parent);
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchVersionTags(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            showVersionMessage(result);
        }

        /**
         * Only 2xx responses are parsed. Any exception, including parse failures, is logged
         * through the context's error string and yields null.
         */
        protected String fetchVersionTags(Void... voids) {
            String result = null;

            VersionChecker checker = ownerRef.get();

            if (checker != null) {
                HttpURLConnection urlConnection = null;

                try {
                    String url = "https://api.github.com/repos/example-org/example-sdk/tags";

                    urlConnection = AdRequestOptions.connect(url, new AdRequestOptions.ConnectionParams());
                    int status = urlConnection.getResponseCode();

                    if (status >= 200 && status < 300) {
                        String latestVersion = checker.readVersionName(urlConnection.getInputStream());
                        // For example, "3.9.0" becomes 390 and "3.8.2" becomes 382, so 382 < 390
                        // picks the "not the latest" message. Equal numbers leave result null, and
                        // nothing is shown.
                        int latestVer = Integer.parseInt(latestVersion.replaceAll("\\.", ""));
                        int currentVer = Integer.parseInt("3.8.2".replaceAll("\\.", ""));

                        if (currentVer < latestVer) {
                            result = String.format("Info: The version of the AdSDK you are using is not the latest. Please consider updating to %s to take advantage of the latest features and bug fixes.", latestVersion);
                        } else if (currentVer > latestVer) {
                            result = String.format("Info: The version of the AdSDK you are using is not a publicly released version. Please consider updating to %s for optimal functionality.", latestVersion);
                        }
                    }
                } catch (Exception e) {
                    Context context = contextRef.get();
                    if (context != null) {
                        VerveLog.error(context.getString(R.string.error_versionCheckerTask_exception, e.getMessage()));
                    }
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }

            return result;
        }

        /**
         * Runs on the UI thread. Nothing happens if the context is gone or there is no message.
         */
        protected void showVersionMessage(String result) {
            Context context = contextRef.get();
            if (context != null) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        // A failure while showing the message is ignored, and the info log line
                        // below is still written.
                        if (VerveAdSDK.instance().getLogLevel() == Log.INFO && !SdkStatusChecker.isUnconfigured()) {
                            AdUtils.showMessage(context, result);
                        }
                    } catch (Exception e) {
                        // Failures while showing the message are ignored
                    }
                    VerveLog.info(result);
                }
            }
        }
    }
}
