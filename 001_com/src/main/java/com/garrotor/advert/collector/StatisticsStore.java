package com.garrotor.advert.collector;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.garrotor.advert.NetworkSession;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.prefs.NetworkStatisticsSettings;
import com.garrotor.advert.prefs.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purpose:
 *      Provide write/read access to the storage containing network statistics.
 */

public class StatisticsStore {

    //region Inner
    final static class Statistic{
        @VisibleForTesting //just to remove default modifier on code testable item
        Statistic(){}
        /** Number of entries. */
        int count = 0;
        /** Minimal value of load time. */
        int min = 0;
        /** Maximum value of load time. */
        int max = 0;
        /** Average value of load time. */
        int average = 0;

        /** Request endpoint.*/
        String endpoint;
        /** Request protocol.*/
        String protocol;
        /** Network type (lte, wifi, etc.) */
        String networkType;
    }
    //endregion;

    //region Fields
    private static StatisticsStore instance = null;

    //endregion

    //region Constructors
    /**
     * Get single instance of class.
     * @return single instance of class.
     */
    public static StatisticsStore getInstance() {

        if(instance == null )
        {
            synchronized (StatisticsStore.class)
            {
                if(instance == null ) {
                    instance = new StatisticsStore();
                }
            }
        }

        return instance;
    }

    private StatisticsStore() {

    }
    //endregion

    //region Public Methods

    public static void recordSample(Context context, NetworkSession session) {
        synchronized ( StatisticsStore.class) {
            //  Each group of statistics related to endpoint, can be saved in to the storage with
            //  similar key. Protocol value can be used for that.
            String key = session.getKind().getPath() + session.getIdentifier();
            int newValue = session.getElapsedMillis();
            StatisticsStore.Statistic statistic = StatisticsStore.getInstance().loadStatistic(context, key);
            if(statistic == null){
                statistic = new StatisticsStore.Statistic();
            }

            if ((statistic.min == 0) || (statistic.min > newValue)) {
                statistic.min = newValue;
            }

            if (statistic.max < newValue) {
                statistic.max = newValue;
            }

            if (statistic.count > 0) {
                statistic.average = (statistic.count * statistic.average + newValue) / (statistic.count + 1);
            } else {
                statistic.average = newValue;
            }
            statistic.endpoint = session.getKind().toString();
            statistic.protocol = session.getIdentifier();
            statistic.networkType = session.getNetworkType().toString();
            statistic.count += 1; // Don't put after statistic.average calculation. count value is needed there.
            getInstance().saveStatistic(context, key, statistic);
        }
    }

    //endregion

    //region Private Methods
    /**
     * Save data statistics to the shared preferences.
     */
    private void saveStatistic(Context context, String key, Statistic statistic) {

        // Get the storage containing network statistics
        PrefsStore store = VerveAdSDK.getSettingsStore(context);

        if(store != null) {
            NetworkStatisticsSettings networkStatSettings = store.getNetworkStatisticsSettings(context);

            // Build values
            JSONObject json = new JSONObject();
            try {
                json.put("count", statistic.count);
                json.put("max", statistic.max);
                json.put("min", statistic.min);
                json.put("average", statistic.average);
                json.put("endpoint", statistic.endpoint);
                json.put("protocol", statistic.protocol);
                json.put("networkType", statistic.networkType);

            } catch (JSONException e) {
                VerveLog.debug("setStatistic: Error in JSON to object conversion!");
            }

            // Store values to the storage
            networkStatSettings.edit(context)
                    .putDataStatistic(key, json.toString())
                    .save();
        }
    }

    /**
    * Retrieve data statistics from the shared preferences.
    */
    @Nullable
    Statistic loadStatistic(Context context, String key){
        Statistic statistic = null;

        // Get the storage containing network statistics
        PrefsStore store = VerveAdSDK.getSettingsStore(context);

        if(store != null) {
            NetworkStatisticsSettings networkStatSettings = store.getNetworkStatisticsSettings(context);

            // Get values from the storage
            try {
                String statReport = networkStatSettings.getDataStatistic(key);

                // Convert values
                if (!AdUtils.isBlank(statReport)) {
                    statistic = new Statistic();
                    JSONObject json = new JSONObject(statReport);

                    if(json.has("count")) {
                        statistic.count = json.getInt("count");
                    }
                    if(json.has("min")) {
                        statistic.min = json.getInt("min");
                    }
                    if(json.has("max")) {
                        statistic.max = json.getInt("max");
                    }
                    if(json.has("average")) {
                        statistic.average = json.getInt("average");
                    }

                    if(json.has("endpoint")) {
                        statistic.endpoint = json.getString("endpoint");
                    }
                    if(json.has("protocol")) {
                        statistic.protocol = json.getString("protocol");
                    }
                    if(json.has("networkType")) {
                        statistic.networkType = json.getString("networkType");
                    }
                }
            } catch (JSONException e) {
                VerveLog.debug("getStatistic: Error in JSON to object conversion!");
            }
         }

        return statistic;
    }

    /** Cleanup stored statistics at shared preferences.*/
    void clearStatistics(Context context){

        // Get the storage containing network statistics
        PrefsStore store = VerveAdSDK.getSettingsStore(context);

        if(store != null) {
            NetworkStatisticsSettings networkStatSettings = store.getNetworkStatisticsSettings(context);
            networkStatSettings.edit(context).clear();
        }
    }

    //endregion
}
