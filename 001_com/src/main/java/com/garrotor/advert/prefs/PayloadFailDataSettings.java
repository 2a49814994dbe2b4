/*
 * Reads a JSON array of failed payload samples from the "Settings.PayloadFailData" preferences and
 * turns each object into a SampleRecord. getPayloadFailList parses the stored text and
 * getPayloadFailData returns it raw; both read "[]" when nothing is stored.
 */
package com.garrotor.advert.prefs;

import android.content.Context;

import androidx.annotation.NonNull;

import com.garrotor.advert.collector.SampleRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PayloadFailDataSettings extends SettingsBase<PayloadFailData> {

	PayloadFailDataSettings(@NonNull Context context) {
		super(context, PayloadFailData.class);
	}

	@Override
	String getPrefsName() {
		return "Settings.PayloadFailData";
	}

	@Override
	String getPrefsKey() {
		return "kfsjhgs445";
	}

	public List<SampleRecord> getPayloadFailList() {
		List<SampleRecord> result = new ArrayList<>();

		// Missing data parses as an empty array, giving an empty list.
		String data = getStringValue("PayloadFailData", "[]", true);
		try {
			JSONArray array = new JSONArray(data);
			for (int i = 0; i < array.length(); i++) {
				JSONObject sample = array.getJSONObject(i);
				SampleRecord sampleRecord = new SampleRecord();
				// Each field is copied only when its key is present, so absent keys leave the
				// record's defaults; keys feed the setters exactly as paired below.
				if (sample.has("attemptNumber")) {
					sampleRecord.setSignal(sample.getString("attemptNumber"));
				}

				if (sample.has("statusCode")) {
					sampleRecord.setBattery(sample.getInt("statusCode"));
				}

				if (sample.has("size")) {
					sampleRecord.setMemory(sample.getString("size"));
				}

				if (sample.has("timestamp")) {
					sampleRecord.setTimestamp(sample.getLong("timestamp"));
				}

				// Nested "connectivity" and "location" objects are read the same way, key by key.
				if (sample.has("connectivity")) {
					JSONObject connectivity = sample.getJSONObject("connectivity");
					if (connectivity.has("type")) {
						sampleRecord.setNetworkType(connectivity.getString("type"));
					}
					if (connectivity.has("bandwidth")) {
						sampleRecord.setCarrier(connectivity.getString("bandwidth"));
					}
				}

				if (sample.has("location")) {
					JSONObject location = sample.getJSONObject("location");
					if (location.has("lat")) {
						sampleRecord.setLatitude(location.getString("lat"));
					}
					if (location.has("long")) {
						sampleRecord.setLongitude(location.getString("long"));
					}
					if (location.has("regions")) {
						sampleRecord.setDeviceId(location.getString("regions"));
					}
				}

				result.add(sampleRecord);
			}
		} catch (JSONException e) {
			// Do nothing
		}
		// A JSONException anywhere, such as a non-object element or bad text, stops parsing, and
		// the records built before it are still returned.
		return result;
	}

	public String getPayloadFailData() {
		return getStringValue("PayloadFailData", "[]", true);
	}
}
