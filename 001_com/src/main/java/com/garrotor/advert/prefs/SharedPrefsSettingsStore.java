package com.garrotor.advert.prefs;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * PrefsStore on the app's shared preferences. Each store is opened on first use, which migrates
 * its old file when needed, and is then kept for the life of this object.
 */
public final class SharedPrefsSettingsStore implements PrefsStore {

	private final Context context;
	private VerveSdkSettings verveSdkSettings;
	private SessionSettings sessionSettings;
	private DemographicsSettings demographicsSettings;
	private ConfigurationRequestSettings configurationRequestSettings;
	private AdminSettings adminSettings;
	private AdIdSettings adIdSettings;
	private AnalyticsSettings analyticsSettings;
	private LatInfoStore latInfoStore;
	private LocationHandlerSettings locationHandlerSettings;
	private LocationProxySettings locationProxySettings;
	private NetworkStatisticsSettings networkStatisticsSettings;
	private PayloadFailDataSettings payloadFailDataSettings;
	private PayloadManagerSettings payloadManagerSettings;
	private SplashAdSettings splashAdSettings;

	public SharedPrefsSettingsStore(@NonNull Context context) {
		// The stores outlive the caller, so they are opened with the application context.
		Context appContext = context.getApplicationContext();
		this.context = appContext != null ? appContext : context;
	}

	@NonNull
	@Override
	public synchronized VerveSdkSettings settings(@NonNull Context context) {
		if (verveSdkSettings == null) {
			verveSdkSettings = new VerveSdkSettings(this.context);
		}
		return verveSdkSettings;
	}

	@NonNull
	@Override
	public VerveSdkSettings getKeywordSettings(@NonNull Context context) {
		return settings(context);
	}

	@NonNull
	@Override
	public VerveSdkSettings getSettings(@NonNull Context context) {
		return settings(context);
	}

	@NonNull
	@Override
	public VerveSdkSettings getPrivacySettings(@NonNull Context context) {
		return settings(context);
	}

	@NonNull
	@Override
	public synchronized SessionSettings session(@NonNull Context context) {
		if (sessionSettings == null) {
			sessionSettings = new SessionSettings(this.context);
		}
		return sessionSettings;
	}

	@NonNull
	@Override
	public synchronized DemographicsSettings demographics(@NonNull Context context) {
		if (demographicsSettings == null) {
			demographicsSettings = new DemographicsSettings(this.context);
		}
		return demographicsSettings;
	}

	@NonNull
	@Override
	public synchronized ConfigurationRequestSettings config(@NonNull Context context) {
		if (configurationRequestSettings == null) {
			configurationRequestSettings = new ConfigurationRequestSettings(this.context);
		}
		return configurationRequestSettings;
	}

	@NonNull
	@Override
	public ConfigurationRequestSettings getRequestSettings(@NonNull Context context) {
		return config(context);
	}

	@NonNull
	@Override
	public ConfigurationRequestSettings getSequenceSettings(@NonNull Context context) {
		return config(context);
	}

	@NonNull
	@Override
	public ConfigurationRequestSettings getConfigRequestSettings(@NonNull Context context) {
		return config(context);
	}

	@NonNull
	@Override
	public ConfigurationRequestSettings getConfigurationRequestSettings(@NonNull Context context) {
		return config(context);
	}

	@NonNull
	@Override
	public synchronized AdminSettings getEndpointSettings(@NonNull Context context) {
		if (adminSettings == null) {
			adminSettings = new AdminSettings(this.context);
		}
		return adminSettings;
	}

	@NonNull
	@Override
	public synchronized AdIdSettings getAdIdSettings(@NonNull Context context) {
		if (adIdSettings == null) {
			adIdSettings = new AdIdSettings(this.context);
		}
		return adIdSettings;
	}

	@NonNull
	@Override
	public synchronized AnalyticsSettings getAnalyticsSettings(@NonNull Context context) {
		if (analyticsSettings == null) {
			analyticsSettings = new AnalyticsSettings(this.context);
		}
		return analyticsSettings;
	}

	@NonNull
	@Override
	public synchronized LatInfoStore getLatInfoStore(@NonNull Context context) {
		if (latInfoStore == null) {
			latInfoStore = new LatInfoStore(this.context);
		}
		return latInfoStore;
	}

	@NonNull
	@Override
	public synchronized LocationHandlerSettings getLocationHandlerSettings(@NonNull Context context) {
		if (locationHandlerSettings == null) {
			locationHandlerSettings = new LocationHandlerSettings(this.context);
		}
		return locationHandlerSettings;
	}

	@NonNull
	@Override
	public synchronized LocationProxySettings getLocationProxySettings(@NonNull Context context) {
		if (locationProxySettings == null) {
			locationProxySettings = new LocationProxySettings(this.context);
		}
		return locationProxySettings;
	}

	@NonNull
	@Override
	public synchronized NetworkStatisticsSettings getNetworkStatisticsSettings(@NonNull Context context) {
		if (networkStatisticsSettings == null) {
			networkStatisticsSettings = new NetworkStatisticsSettings(this.context);
		}
		return networkStatisticsSettings;
	}

	@NonNull
	@Override
	public synchronized PayloadFailDataSettings getPayloadFailDataSettings(@NonNull Context context) {
		if (payloadFailDataSettings == null) {
			payloadFailDataSettings = new PayloadFailDataSettings(this.context);
		}
		return payloadFailDataSettings;
	}

	@NonNull
	@Override
	public synchronized PayloadManagerSettings getPayloadManagerSettings(@NonNull Context context) {
		if (payloadManagerSettings == null) {
			payloadManagerSettings = new PayloadManagerSettings(this.context);
		}
		return payloadManagerSettings;
	}

	@NonNull
	@Override
	public PayloadManagerSettings getPayloadSettings(@NonNull Context context) {
		return getPayloadManagerSettings(context);
	}

	@NonNull
	@Override
	public synchronized SplashAdSettings sessionFor(@NonNull Context context) {
		if (splashAdSettings == null) {
			splashAdSettings = new SplashAdSettings(this.context);
		}
		return splashAdSettings;
	}
}
