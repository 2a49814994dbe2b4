package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;

import com.garrotor.advert.collector.SampleRecord;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor of the payload fail data store. Writes the samples in the form
 * PayloadFailDataSettings.getPayloadFailList parses.
 */
public class PayloadFailData extends DelegatingSettingsEditor {

	PayloadFailData(@NonNull SettingsEditor delegate) {
		super(delegate);
	}

	@NonNull
	public PayloadFailData putPayloadFailList(@NonNull List<SampleRecord> samples) {
		JSONArray array = new JSONArray();
		for (SampleRecord sampleRecord : samples) {
			try {
				JSONObject connectivity = new JSONObject();
				connectivity.put("type", sampleRecord.getNetworkType());
				connectivity.put("bandwidth", sampleRecord.getCarrier());

				JSONObject location = new JSONObject();
				location.put("lat", sampleRecord.getLatitude());
				location.put("long", sampleRecord.getLongitude());
				location.put("regions", sampleRecord.getDeviceId());

				JSONObject sample = new JSONObject();
				sample.put("attemptNumber", sampleRecord.getSignal());
				sample.put("statusCode", sampleRecord.getBattery());
				sample.put("size", sampleRecord.getMemory());
				sample.put("timestamp", sampleRecord.getTimestamp());
				sample.put("connectivity", connectivity);
				sample.put("location", location);
				array.put(sample);
			} catch (JSONException e) {
			}
		}
		putString("PayloadFailData", array.toString(), true);
		return this;
	}
}
