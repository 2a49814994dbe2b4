package com.garrotor.advert.prefs;

import androidx.annotation.NonNull;

/**
 * Editor of the integration details store, IntegrationDetailsStore.
 */
public class IntegrationRecord extends DelegatingSettingsEditor {

	IntegrationRecord(@NonNull SettingsEditor delegate) {
		super(delegate);
	}
}
