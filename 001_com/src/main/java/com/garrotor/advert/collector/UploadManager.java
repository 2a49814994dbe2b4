package com.garrotor.advert.collector;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.garrotor.advert.Job;
import com.garrotor.advert.config.AdSdkConfig;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.internal.AdRequestOptions;
import com.garrotor.advert.internal.AdUtils;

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
 * kept payloads are removed once the server answers 2xx.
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
                boolean delivered = deliverNow(context, config.getBuffer());
                if (callback != null) {
                    callback.onDone(delivered);
                }
            }
        });
    }

    @WorkerThread
    synchronized boolean deliverNow(@NonNull Context context, @NonNull AdSdkConfig buffer) {
        SharedPreferences prefs = context.getSharedPreferences(Collector.PAYLOAD_STORE, Context.MODE_PRIVATE);
        Map<String, ?> kept = prefs.getAll();
        if (kept.isEmpty()) {
            return true;
        }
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
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                SharedPreferences.Editor editor = prefs.edit();
                for (Iterator<String> keys = kept.keySet().iterator(); keys.hasNext(); ) {
                    editor.remove(keys.next());
                }
                editor.commit();
                return true;
            }
        } catch (Exception e) {
            // kept for the next delivery
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }
}
