/*
 * Writes a DemographicProfile into preferences as strings, one key per field plus a JSON array
 * under "other" for free-form pairs. putDemographics clears the store first, then writes only the
 * fields that differ from their unknown value, so DemographicsSettings.getValue finds a missing
 * key for an unknown field. The puts still need apply or commit afterwards.
 */
package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.garrotor.advert.demographics.DemographicProfile;
import com.garrotor.advert.demographics.VWAgeRange;
import com.garrotor.advert.demographics.VWEducation;
import com.garrotor.advert.demographics.VWEthnicity;
import com.garrotor.advert.demographics.VWGender;
import com.garrotor.advert.demographics.VWIncomeRange;
import com.garrotor.advert.demographics.VWMaritalStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DemographicsEditorImpl extends DelegatingSettingsEditor implements DemographicsEditor {

	DemographicsEditorImpl(@NonNull SettingsEditor delegate) {
		super(delegate);
	}

	@NonNull
	public DemographicsEditorImpl putDemographics(DemographicProfile demographics) {
		// clear commits at once through the delegate, so a null profile leaves the store empty and
		// no field survives from an earlier profile.
		clear();
		if (demographics != null) {
			// Age and income use -1 as the unknown marker: age 30 is stored as "30", age -1 writes
			// nothing. Enum fields are keyed by their class simple name and stored via toString.
			putIfChanged("age", String.valueOf(demographics.getAge()), String.valueOf(-1));
			putIfChanged(VWAgeRange.class.getSimpleName(), demographics.getAgeRange().toString(), VWAgeRange.UNKNOWN.toString());
			putIfChanged("income", String.valueOf(demographics.getIncome()), String.valueOf(-1));
			putIfChanged(VWIncomeRange.class.getSimpleName(), demographics.getIncomeRange().toString(), VWIncomeRange.UNKNOWN.toString());
			putIfChanged(VWGender.class.getSimpleName(), demographics.getGender().toString(), VWGender.UNKNOWN.toString());
			putIfChanged(VWEducation.class.getSimpleName(), demographics.getEducation().toString(), VWEducation.UNKNOWN.toString());
			putIfChanged(VWEthnicity.class.getSimpleName(), demographics.getEthnicity().toString(), VWEthnicity.UNKNOWN.toString());
			putIfChanged(VWMaritalStatus.class.getSimpleName(), demographics.getMaritalStatus().toString(), VWMaritalStatus.UNKNOWN.toString());
			putOtherPairs(demographics.getPairs());
		}
		return this;
	}

	private void putIfChanged(@NonNull String key, @NonNull String newValue, @Nullable String unknowValue) {
		if (!newValue.equals(unknowValue)) {
			putString(key, newValue, true);
		}
	}

	private void putOtherPairs(@Nullable ArrayList<Pair<String, String>> otherData) {
		if (otherData != null) {
			JSONArray jarray = new JSONArray();
			// Each pair becomes {"key": first, "value": second}. A pair that throws JSONException
			// is skipped, and an empty list still writes "[]".
			for (Pair<String, String> pair : otherData) {
				try {
					JSONObject jentry = new JSONObject();
					jentry.put("key", pair.first);
					jentry.put("value", pair.second);
					jarray.put(jentry);
				} catch (JSONException e) {
				}
			}
			putOther(jarray);
		}
	}

	private void putOther(JSONArray jarray) {
		putString("other", jarray.toString(), true);
	}
}
