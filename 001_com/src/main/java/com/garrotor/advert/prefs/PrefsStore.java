package com.garrotor.advert.prefs;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The SDK's settings stores. Some stores are asked for under more than one name; each name gives
 * the same store.
 */
public interface PrefsStore {

	/** SDK mode, partner keyword and IAB US privacy string. */
	@NonNull
	VerveSdkSettings settings(@NonNull Context context);

	@NonNull
	VerveSdkSettings getKeywordSettings(@NonNull Context context);

	@NonNull
	VerveSdkSettings getSettings(@NonNull Context context);

	@NonNull
	VerveSdkSettings getPrivacySettings(@NonNull Context context);

	@NonNull
	SessionSettings session(@NonNull Context context);

	@NonNull
	DemographicsSettings demographics(@NonNull Context context);

	/** Stored configuration response, daily request sequence and last request time. */
	@NonNull
	ConfigurationRequestSettings config(@NonNull Context context);

	@NonNull
	ConfigurationRequestSettings getRequestSettings(@NonNull Context context);

	@NonNull
	ConfigurationRequestSettings getSequenceSettings(@NonNull Context context);

	@NonNull
	ConfigurationRequestSettings getConfigRequestSettings(@NonNull Context context);

	@NonNull
	ConfigurationRequestSettings getConfigurationRequestSettings(@NonNull Context context);

	/** The configuration endpoint, kept in the admin store. */
	@NonNull
	AdminSettings getEndpointSettings(@NonNull Context context);

	@NonNull
	AdIdSettings getAdIdSettings(@NonNull Context context);

	@NonNull
	AnalyticsSettings getAnalyticsSettings(@NonNull Context context);

	@NonNull
	LatInfoStore getLatInfoStore(@NonNull Context context);

	@NonNull
	LocationHandlerSettings getLocationHandlerSettings(@NonNull Context context);

	/** The stored device location (LocationProxy's). */
	@NonNull
	LocationProxySettings getLocationProxySettings(@NonNull Context context);

	@NonNull
	NetworkStatisticsSettings getNetworkStatisticsSettings(@NonNull Context context);

	@NonNull
	PayloadFailDataSettings getPayloadFailDataSettings(@NonNull Context context);

	@NonNull
	PayloadManagerSettings getPayloadManagerSettings(@NonNull Context context);

	@NonNull
	PayloadManagerSettings getPayloadSettings(@NonNull Context context);

	/** The last splash ad time. */
	@NonNull
	SplashAdSettings sessionFor(@NonNull Context context);
}
