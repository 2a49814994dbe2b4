/*
 * Turns a latitude and longitude into one address string off the main thread. reverseGeocode
 * starts an AsyncTask on the shared thread pool. Its background step asks the platform Geocoder
 * for one result and joins that result's address lines. onPostExecute then reports the outcome
 * through GeocodeCallback. The context, callback and listener are held only through weak
 * references, so if any of them has been collected, the lookup is skipped or its result is
 * dropped.
 */
package com.garrotor.advert.collector;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes a location into a readable address.
 */
class LocationGeocoder {
    interface GeocodeCallback {
        void onResult(boolean success, String addressName);
    }

    /**
     * Resolves the address for the given latitude and longitude in the background and reports it
     * through the callback.
     **/
    static void reverseGeocode(Context context, double latitude, double longitude, GeocodeCallback geocodeCallback, LocationReporter listener) {
        // When no Geocoder is present, nothing runs and the callback is never invoked.
        if (Geocoder.isPresent()) {
            try {
                ReverseGeocodeTask reverseGeocodeTask = new ReverseGeocodeTask(context, latitude, longitude, geocodeCallback, listener);
                reverseGeocodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Throwable ignored) {
                // Only a failure to start the task is reported here, and it is reported
                // synchronously on the calling thread.
                geocodeCallback.onResult(false, null);
            }
        }
    }

    private static class ReverseGeocodeTask extends AsyncTask<Void, String, String> {
        private final WeakReference<Context> contextRef;
        private final double latitude;
        private final double longitude;
        private final WeakReference<GeocodeCallback> callbackRef;
        private final WeakReference<LocationReporter> listenerRef;

        ReverseGeocodeTask(Context context, double latitude, double longitude, GeocodeCallback geocodeCallback, LocationReporter listener) {
            contextRef = new WeakReference<>(context);
            this.latitude = latitude;
            this.longitude = longitude;
            callbackRef = new WeakReference<>(geocodeCallback);
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        protected String doInBackground(Void... voids) {
            return resolveAddress(voids);
        }

        protected String resolveAddress(Void[] voids) {
            Context context = contextRef.get();
            LocationReporter listener = listenerRef.get();

            // The listener is never called in this class. It only has to still exist, both here
            // and in deliverResult.
            if (context != null && listener != null) {
                try {
                    Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
                    List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);

                    if (addressList != null && !addressList.isEmpty()) {
                        StringBuilder addressDisplayName = null;
                        // getMaxAddressLineIndex is -1 when the address has no lines. The loop
                        // then runs zero times and "" is returned, which deliverResult reports as
                        // a failure. Example: the lines "1 Main St" and "Springfield" give "1 Main
                        // St, Springfield".
                        int maxLines = addressList.get(0).getMaxAddressLineIndex();

                        for (int i = 0; i <= maxLines; i++) {
                            if (addressDisplayName == null) {
                                addressDisplayName = new StringBuilder(addressList.get(0).getAddressLine(i));
                            } else {
                                addressDisplayName.append(", ").append(addressList.get(0).getAddressLine(i));
                            }
                        }

                        return (addressDisplayName != null) ? addressDisplayName.toString() : "";
                    }
                } catch (Exception ignored) {
                }
            }

            // null covers a cleared context or listener, an empty result list, and any geocoder
            // exception.
            return null;
        }

        @Override
        protected void onPostExecute(String listAddress) {
            deliverResult(listAddress);
        }

        protected void deliverResult(String listAddress) {
            super.onPostExecute(listAddress);

            final GeocodeCallback geocodeCallback = callbackRef.get();
            final LocationReporter listener = listenerRef.get();
            // If either weak reference has been cleared, no callback is made. success is true only
            // for a non-empty address; null or "" is reported as false.
            if (geocodeCallback != null && listener != null) {
                if (!TextUtils.isEmpty(listAddress)) {
                    geocodeCallback.onResult(true, listAddress);
                } else {
                    geocodeCallback.onResult(false, listAddress);
                }
            }
        }
    }
}
