/*
 * Fetches the device's advertising info off the main thread, caches it in the SDK settings store
 * and passes it to a callback; it also reads the cached copy back synchronously. load starts an
 * AdInfoTask on the thread pool. The task reads the info through AdInfoReader and saves
 * advertisingId, limitAdTracking and provider with storeInfo, then onPostExecute hands the result
 * to the callback. getAdInfo later reads those same stored values.
 */
package com.garrotor.advert;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.garrotor.advert.collector.DeviceInfo;
import com.garrotor.advert.internal.AdInfoReader;
import com.garrotor.advert.prefs.LatInfoEditor;
import com.garrotor.advert.prefs.LatInfoStore;
import com.garrotor.advert.prefs.PrefsStore;

import java.lang.ref.WeakReference;

/**
 * Utility class for loading information about device's ad info.
 *
 */
public class AdInfoLoader {

    /**
     * If creating or starting the task throws, the callback still gets an empty DeviceInfo, but
     * synchronously on the calling thread rather than from onPostExecute.
     */
    public void load(Context context, Object object, AdInfoCallback callback) {
        try {
            new AdInfoTask(context, this, object, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable ex) {
            if (callback != null) {
                // deliver empty result
                callback.onResult(new DeviceInfo());
            }
        }
    }

    /**
     * Holds the context, loader and caller object weakly so a pending task does not keep them
     * alive; only the callback is held strongly.
     */
    private static class AdInfoTask extends AsyncTask<Void, Void, DeviceInfo> {
        private final WeakReference<Context> contextRef;
        private final WeakReference<AdInfoLoader> loaderRef;
        private final WeakReference<Object> objectRef;
        private final AdInfoCallback callback;

        AdInfoTask(Context context, AdInfoLoader loader, Object object, AdInfoCallback callback) {
            contextRef = new WeakReference<>(context);
            loaderRef = new WeakReference<>(loader);
            objectRef = new WeakReference<>(object);
            this.callback = callback;
        }

        @Override
        protected DeviceInfo doInBackground(Void... voids) {
            DeviceInfo info = null;
            // If any of the three referents has been collected, nothing is read or stored and an
            // empty DeviceInfo is returned; a null read result or any throwable ends the same way.
            Object o = objectRef.get();
            AdInfoLoader loader = loaderRef.get();
            Context context = contextRef.get();
            if (o != null && context != null && loader != null) {
                try {
                    info = new AdInfoReader().read(context);
                    if (info != null) {
                        storeInfo(context, info);
                        return info;
                    }
                } catch (Throwable ex) {
                    // let's deliver empty DeviceInfo
                }
            }
            // return empty instance
            return  new DeviceInfo();
        }

        @Override
        protected void onPostExecute(DeviceInfo deviceInfo) {
            deliverResult(deviceInfo);
        }

        /**
         * The caller object acts as a lifetime token: once it has been collected, the result is
         * dropped and the callback is never invoked.
         */
        protected void deliverResult(DeviceInfo deviceInfo) {
            if (objectRef.get() != null && callback != null) {
                callback.onResult(deviceInfo);
            }
        }

        @WorkerThread
        private void storeInfo(@NonNull Context c, DeviceInfo info) {
            final PrefsStore p = VerveAdSDK.getSettingsStore(c);
            if (p != null) {
                final LatInfoStore s = p.getLatInfoStore(c);
                LatInfoEditor editorImpl = s.edit(c);
                editorImpl.setAdvertisingId(info.advertisingId);
                editorImpl.setLimitAdTracking(info.limitAdTracking);
                editorImpl.setProvider(info.provider);
                editorImpl.apply();
            }
        }
    }

    @WorkerThread
    @NonNull
    public static synchronized DeviceInfo getAdInfo(@NonNull Context context) {
        final PrefsStore p = VerveAdSDK.getSettingsStore(context);
        LatInfoStore latInfoStore = null;
        if (p != null) {
            latInfoStore = p.getLatInfoStore(context);
        }
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.limitAdTracking = (null != latInfoStore) && latInfoStore.isLimitAdTracking();
        deviceInfo.provider = (null != latInfoStore) ? latInfoStore.getProvider() : "";
        deviceInfo.advertisingId = (null != latInfoStore) ? latInfoStore.getAdvertisingId() : "";
        return deviceInfo;
    }

    public interface AdInfoCallback {
        void onResult(DeviceInfo deviceInfo);
    }
}
