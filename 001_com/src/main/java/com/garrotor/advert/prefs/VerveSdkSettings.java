/*
 * Reads the SDK mode, partner keyword and US privacy string that VerveSdkEditorImpl writes.
 */
package com.garrotor.advert.prefs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class VerveSdkSettings extends SettingsBase<VerveSdkEditorImpl> {

	VerveSdkSettings(@NonNull Context context) {
		super(context, VerveSdkEditorImpl.class);
	}

	@Override
	String getPrefsName() {
		return "VerveSupportSettings.SupportSettings";
	}

	@Override
	String getPrefsKey() {
		return "nmcvxjhklas";
	}

	public int getValue() {
		// -1 means no mode was ever stored; the editor's annotation limits stored values to 0 or
		// 1.
		return getIntValue("VerveAdSDK.SdkMode", -1, true);
	}

	@Nullable
	public String getPartnerKeyword() {
		return getStringValue("verve_sdk_partner_keyword", null, true);
	}

	@Nullable
	public String getPrivacyString() {
		// Returns null when unset.
		return getStringValue("VerveAdSDK.IABUSPrivacyString", null, true);
	}

	/**
	 * Checks for the key itself, because getPrivacyString returns null when unset.
	 */
	public boolean isPrivacyParamEnabled() {
		return hasKey("VerveAdSDK.IABUSPrivacyString");
	}
}
