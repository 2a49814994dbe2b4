package com.garrotor.advert.collector;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.garrotor.advert.Job;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.config.SuppDataConfig;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.internal.AdRequestOptions;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.prefs.PrefsStore;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Delivers the payloads the collectors keep: one POST of a JSON object with an array per section
 * name to the endpoint of the config's data section, gzipped unless the config says "none". The
 * kept payloads are removed once the server answers 2xx. A failed delivery keeps them for the
 * next one and is recorded (attempt of max_attempts, status, size) in the payload fail data; after
 * max_attempts failed deliveries in a row they are dropped. After a delivery the fail records go
 * to the supplemental data error endpoint, when the config enables it.
 */
public class UploadManager extends CipherCollector {

    /**
     * Runs in the background and tells the callback whether the payloads were delivered; with
     * nothing kept that counts as delivered.
     */
    void deliver(@NonNull final Context context, @NonNull final ConfigSet config, @Nullable final Job.DoneCallback callback) {
        AdUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                boolean delivered = deliverNow(context, config);
                if (callback != null) {
                    callback.onDone(delivered);
                }
            }
        });
    }

    @WorkerThread
    synchronized boolean deliverNow(@NonNull Context context, @NonNull ConfigSet config) {
        SharedPreferences prefs = context.getSharedPreferences(Collector.PAYLOAD_STORE, Context.MODE_PRIVATE);
        Map<String, ?> kept = prefs.getAll();
        if (kept.isEmpty()) {
            return true;
        }
        SuppDataConfig buffer = config.getBuffer();
        int status = -1;
        int size = 0;
        HttpURLConnection connection = null;
        try {
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
            JSONObject body = new JSONObject();
            for (Object value : kept.values()) {
                JSONObject entry = new JSONObject(String.valueOf(value));
                String name = entry.getString("name");
                JSONArray items = entry.getJSONArray("items");
                JSONArray section = body.optJSONArray(name);
                if (section == null) {
                    section = new JSONArray();
                    body.put(name, section);
                }
                for (int i = 0; i < items.length(); i++) {
                    byte[] plain = cipher.doFinal(Base64.decode(items.getString(i), Base64.NO_WRAP));
                    section.put(new JSONObject(new String(plain, "UTF-8")));
                }
            }

            AdRequestOptions.ConnectionParams params = new AdRequestOptions.ConnectionParams();
            params.mode = 0;
            connection = AdRequestOptions.openConnection(buffer.getEndpoint(), params);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("User-Agent", AdUtils.buildSdkUserAgent(context));
            boolean gzip = buffer.getCompressionMode() == 1;
            if (gzip) {
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            OutputStream out = connection.getOutputStream();
            if (gzip) {
                out = new GZIPOutputStream(out);
            }
            byte[] data = body.toString().getBytes("UTF-8");
            size = data.length;
            out.write(data);
            out.close();

            status = connection.getResponseCode();
        } catch (Exception e) {
            // kept for the next delivery
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        boolean delivered = status >= 200 && status < 300;
        int failures = delivered ? 0 : getFailCount(context) + 1;
        SampleReporter reporter = new SampleReporter(context);
        if (!delivered) {
            reporter.addSample(context, failures, buffer.getMaxAttempts(), status, size / (1024f * 1024f));
        }
        if (delivered || failures >= buffer.getMaxAttempts()) {
            SharedPreferences.Editor editor = prefs.edit();
            for (Iterator<String> keys = kept.keySet().iterator(); keys.hasNext(); ) {
                editor.remove(keys.next());
            }
            editor.commit();
            failures = 0;
        }
        if (delivered) {
            reporter.sendSamples(context, config.getSuppDataError());
            reporter.flushSamples(context);
        }
        PrefsStore store = VerveAdSDK.getSettingsStore(context);
        if (store != null) {
            store.getPayloadManagerSettings(context).edit(context).setDeliveryFailCount(failures).apply();
        }
        return delivered;
    }

    private static int getFailCount(@NonNull Context context) {
        PrefsStore store = VerveAdSDK.getSettingsStore(context);
        return store != null ? store.getPayloadManagerSettings(context).getDeliveryFailCount() : 0;
    }
}
