package com.garrotor.advert.collector;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.config.SuppDataErrorConfig;
import com.garrotor.advert.internal.AdRequestOptions;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.location.LocationService;
import com.garrotor.advert.prefs.PayloadFailDataSettings;
import com.garrotor.advert.prefs.PrefsStore;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SampleReporter implements SampleSink
{
    private PayloadFailDataSettings store;

    SampleReporter(@NonNull Context context)
    {
        PrefsStore stores = VerveAdSDK.getSettingsStore(context);
        if (stores != null)
        {
            store = stores.getPayloadFailDataSettings(context);
        }
    }

    @WorkerThread
    @Override
    public void addSample(@NonNull Context context, int signal, int signalMax, int battery, float memory)
    {
        if (store != null)
        {
            final SampleRecord sample = buildSample(context, signal, signalMax, battery, memory);
            final List<SampleRecord> samples = store.getPayloadFailList();
            samples.add(sample);

            store.edit(context)
                .putPayloadFailList(samples)
                .commit();
        }
    }

    @WorkerThread
    @Override
    public void flushSamples(@NonNull Context context)
    {
        if (store != null)
        {
            store.edit(context)
                 .clear();
        }
    }

    @Override
    public void sendSamples(Context context, SuppDataErrorConfig config)
    {
        if (store != null)
        {
            String payload = store.getPayloadFailData();
            if (payload != null)
            {
                payload = buildPayload(context, payload);
            }

            if (payload != null && config.isEnabled())
            {
                final String url = AdUtils.buildUrl(context, config.getEndpoint());

                new UploadTask(url, payload).execute();
            }
        }
    }

    private SampleRecord buildSample(@NonNull Context context, int signal, int signalMax, int battery, float memory)
    {
        SampleRecord sample = new SampleRecord();

        sample.setNetworkType(getConnectionType(context));
        sample.setSignalLevels(signal, signalMax);
        sample.setTimestamp(System.currentTimeMillis());
        sample.setBattery(battery);
        sample.setMemory(memory);
        sample.setDeviceId(AdUtils.getDeviceId());

        Location location = LocationService.getLastKnownLocation(context);
        if (location != null)
        {
            sample.setLatitude(String.valueOf(location.getLatitude()));
            sample.setLongitude(String.valueOf(location.getLongitude()));
        }

        return sample;
    }

    private String getConnectionType(@NonNull Context context)
    {
        int connectionType = AdUtils.getConnectionType(context);
        switch (connectionType)
        {
            case 2:
                return "cellular";
            case 1:
                return "wifi";
            case 0:
                return "not connected";
        }

        return "N/A";
    }

    private String buildPayload(@NonNull Context context, @NonNull String data)
    {
        try
        {
            JSONObject items = new JSONObject();
            items.put("payload", new JSONArray(data));

            JSONObject info = new JSONObject();
            {
                info.put("OS", "Android");
                info.put("OSVersion", Build.VERSION.RELEASE);
                info.put("hardwareModel", Build.MODEL);
                info.put("deviceManufacturer", Build.MANUFACTURER);
            }
            items.put("deviceInfo", info);

            JSONObject app = new JSONObject();
            {
                String packageName = context.getPackageName();
                app.put("id", packageName == null ? "N/A" : packageName);
                app.put("sdkVersion", "3.8.2");
            }
            items.put("app", app);

            return items.toString();
        }
        catch (JSONException jsonException)
        {
            return null;
        }
    }

    private static final class UploadTask extends AsyncTask<String, Integer, Integer>
    {
        private final String url;
        private final String body;

        UploadTask(String url, String body)
        {
            this.url = url;
            this.body = body;
        }

        protected Integer upload(String... params)
        {
            int result = 0;

            BufferedWriter writer = null;
            OutputStream stream = null;
            HttpURLConnection connection = null;
            try
            {
                final AdRequestOptions.ConnectionParams params2 = new AdRequestOptions.ConnectionParams();
                params2.readTimeout = 0;
                params2.connectTimeout = 0;
                params2.mode = 0;
                connection = AdRequestOptions.openConnection(url, params2);

                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");

                stream = connection.getOutputStream();

                writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
                writer.write(body);
            }
            catch (Throwable throwable)
            {

            }
            finally
            {
                if (writer != null)
                {
                    try
                    {
                        writer.flush();
                    }
                    catch (IOException ioException)
                    {
                        // we don't care
                    }

                    try
                    {
                        writer.close();
                    }
                    catch (IOException ioException)
                    {
                        // we don't care
                    }
                }

                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException ioException)
                    {
                        // we don't care
                    }
                }

                if (connection != null)
                {
                    try
                    {
                        result = connection.getResponseCode();
                    }
                    catch (Exception cExc)
                    {
                    }
                }
            }

            return result;
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            return upload(params);
        }
    }
}
