/*
 * Adds typed setters for the SDK mode, partner keyword and US privacy string on top of
 * DelegatingSettingsEditor; VerveSdkSettings reads the same keys back.
 */
package com.garrotor.advert.prefs;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public class VerveSdkEditorImpl extends DelegatingSettingsEditor implements VerveSdkEditor {

	VerveSdkEditorImpl(@NonNull SettingsEditor delegate) {
		super(delegate);
	}

	@NonNull
	public VerveSdkEditorImpl putInt(@IntRange(from = 0, to = 1) int mode) {
		putInt("VerveAdSDK.SdkMode", mode, true);
		return this;
	}

	@NonNull
	public VerveSdkEditorImpl setPartnerKeyword(String partnerKeyword) {
		putString("verve_sdk_partner_keyword", partnerKeyword, true);
		return this;
	}

	@NonNull
	public VerveSdkEditorImpl putValue(String privacyString) {
		putString("VerveAdSDK.IABUSPrivacyString", privacyString, true);
		return this;
	}

	@NonNull
	public VerveSdkEditorImpl remove() {
		// Clears the privacy key through both delegate removal methods; apply or commit is still
		// needed afterwards.
		remove("VerveAdSDK.IABUSPrivacyString");
		removeKey("VerveAdSDK.IABUSPrivacyString");
		return this;
	}
}
