/*
 * Rebuilds a DemographicProfile from the strings DemographicsEditorImpl writes. Each enum field is
 * read by its class simple name and passed to that enum's lookup method, and the free-form pairs
 * are parsed back from the JSON array under "other". Age and income are parsed as integers and set
 * only when positive.
 */
package com.garrotor.advert.prefs;

import android.content.Context;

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

public final class DemographicsSettings extends SettingsBase<DemographicsEditorImpl> {

	DemographicsSettings(@NonNull Context context) {
		super(context, DemographicsEditorImpl.class);
	}

	@Override
	String getPrefsName() {
		return "DemographicsData";
	}

	@Override
	String getPrefsKey() {
		return "mncxvhjfdsui";
	}

	public DemographicProfile getValue() {
		DemographicProfile demographicProfile = new DemographicProfile();
		demographicProfile.setAgeRange(
				VWAgeRange.getAgeRangeForValue(getDemographicValue(VWAgeRange.class.getSimpleName()))
		);
		demographicProfile.setIncomeRange(
				VWIncomeRange.getIncomeRangeForValue(getDemographicValue(VWIncomeRange.class.getSimpleName()))
		);
		demographicProfile.setEducation(
				VWEducation.getGenderForValue(getDemographicValue(VWEducation.class.getSimpleName()))
		);
		demographicProfile.setEthnicity(
				VWEthnicity.getEthnicityForValue(getDemographicValue(VWEthnicity.class.getSimpleName()))
		);
		demographicProfile.setMaritalStatus(
				VWMaritalStatus.getMaritalStatusForValue(getDemographicValue(VWMaritalStatus.class.getSimpleName()))
		);
		demographicProfile.setGender(
				VWGender.getGenderForValue(getDemographicValue(VWGender.class.getSimpleName()))
		);
		demographicProfile.setPairs(getOtherPairs());
		// A stored "0", or a missing value (read as "-1"), is not set, so the profile keeps what
		// its constructor gave it; non-numeric text is dropped the same way.
		try {
			int age = Integer.parseInt(getDemographicValue("age"));
			if (age > 0) {
				demographicProfile.setAgeIfPositive(age);
			}
		} catch (NumberFormatException e) {
		}
		try {
			int income = Integer.parseInt(getDemographicValue("income"));
			if (income > 0) {
				demographicProfile.setIncome(income);
			}
		} catch (NumberFormatException e) {
		}
		return demographicProfile;
	}

	@Nullable
	private String getDemographicValue(@NonNull String key) {
		// A missing age or income reads as "-1" so parseInt succeeds and the positive check drops
		// it; any other missing key yields null, which goes straight to the enum lookup.
		String value = getStringValue(key, null, true);
		if (value == null) {
			if (key.equals("age") || key.equals("income")) {
				value = String.valueOf(-1);
			}
		}
		return value;
	}

	@Nullable
	private ArrayList<Pair<String, String>> getOtherPairs() {
		JSONArray jArray = getOtherJson();
		// No stored array gives null rather than an empty list. An entry lacking "key" or "value"
		// is skipped, so the list may be shorter than the array.
		if (jArray != null) {
			ArrayList<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
			for (int i = 0; i < jArray.length(); ++i) {
				try {
					JSONObject jPairs = jArray.getJSONObject(i);
					result.add(new Pair<String, String>(jPairs.getString("key"), jPairs.getString("value")));
				} catch (JSONException e) {
				}
			}
			return result;
		}
		return null;
	}

	@Nullable
	private JSONArray getOtherJson() {
		try {
			// A missing "other" value and unparsable JSON both end in null through the two catches
			// below.
			return new JSONArray(getStringValue("other", null, true));
		} catch (JSONException exc) {
		} catch (NullPointerException exc) {
		}
		return null;
	}
}
