package com.garrotor.advert.collector;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects one kind of data (a section of the upload, named by {@link #getName()}) for a
 * session. Each payload it builds is kept encrypted in the payload store, under the collector's
 * storage key, until {@link UploadManager} delivers it.
 *
 * @param <T> the config section that drives the collector
 */
public abstract class Collector<T> extends CipherCollector {

    static final String PAYLOAD_STORE = "verve_payloads";

    static final String COLLECT_TIMES = "verve_collect_times";

    protected Context context;
    protected long sessionId;
    protected T config;
    /**
     * The config section under the name some collectors read their switches by.
     */
    protected T options;

    /**
     * A collector with no context and no config: it only tells its type, name and config classes.
     */
    Collector() {
    }

    Collector(Context context, long sessionId, T config) {
        this.context = context;
        this.sessionId = sessionId;
        this.config = config;
        this.options = config;
    }

    protected abstract String getName();

    @Nullable
    protected abstract DataPayload createPayload();

    @Nullable
    abstract Class getIntervalConfigClass();

    abstract Class getSectionClass();

    abstract String getKey();

    protected abstract ReentrantLock getLock();

    public abstract int getType();

    /**
     * Builds a payload and adds it to the ones kept for delivery; the data it was built from is
     * then cleared ({@link #onCleared()}).
     *
     * @return true if a payload was kept
     */
    @WorkerThread
    boolean load() {
        Context c = context;
        if (c == null) {
            return false;
        }
        ReentrantLock lock = getLock();
        lock.lock();
        try {
            DataPayload payload = createPayload();
            if (payload != null && store(c, payload.toJson().toString())) {
                c.getSharedPreferences(COLLECT_TIMES, Context.MODE_PRIVATE).edit()
                        .putLong(getKey(), System.currentTimeMillis()).commit();
                onCleared();
                return true;
            }
        } catch (Exception e) {
            // nothing is kept from a payload that failed
        } finally {
            lock.unlock();
        }
        return false;
    }

    /**
     * @return the time the collector last kept a payload, 0 if never
     */
    long getLastCollectTime(@NonNull Context c) {
        return c.getSharedPreferences(COLLECT_TIMES, Context.MODE_PRIVATE).getLong(getKey(), 0L);
    }

    /**
     * Called once a payload was kept: a collector that keeps data of its own drops it here.
     */
    void onCleared() {
    }

    /**
     * Brings the kept data up to date with a new payload.
     */
    @WorkerThread
    public void update() {
        load();
    }

    /**
     * Drops the collector's hold on the context; it collects nothing afterwards.
     */
    public void release() {
        context = null;
    }

    private boolean store(Context c, String json) throws Exception {
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
        if (cipher == null) {
            return false;
        }
        String item = Base64.encodeToString(cipher.doFinal(json.getBytes("UTF-8")), Base64.NO_WRAP);
        SharedPreferences prefs = c.getSharedPreferences(PAYLOAD_STORE, Context.MODE_PRIVATE);
        JSONObject entry = new JSONObject(prefs.getString(getKey(), "{}"));
        JSONArray items = entry.optJSONArray("items");
        if (items == null) {
            items = new JSONArray();
        }
        items.put(item);
        entry.put("name", getName());
        entry.put("items", items);
        return prefs.edit().putString(getKey(), entry.toString()).commit();
    }
}
