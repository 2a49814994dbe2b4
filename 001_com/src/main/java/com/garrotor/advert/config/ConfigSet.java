/*
 * Holds one configuration: a version key in info and the raw per-section settings in rootConfig.
 * initialize() builds a typed config object for each section from rootConfig. Only info and
 * rootConfig are non-transient; every section object is transient and stays null until
 * initialize() runs. So initialize() must be called after construction or deserialization and
 * before any accessor. Many accessors are aliases that return the very same section object.
 * findConfig looks a section up by type, and equals compares info and the built sections rather
 * than rootConfig.
 */
package com.garrotor.advert.config;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public final class ConfigSet {

	/**
	 * Version key of this configuration. It is non-transient and is the first field that equals
	 * and hashCode look at.
	 */
	public VersionKey info;

	/**
	 * Raw settings, one string per response section, each handed to one section constructor in
	 * initialize(). A null value is replaced by an empty ConfigSections there.
	 */
	ConfigSections rootConfig;

	/**
	 * Built from rootConfig.location and returned by five accessors, getSession and
	 * getLocationConfig among them.
	 */
	private transient LocationConfig location;

	private transient BatteryConfig battery;

	private transient DeviceConfig device;

	private transient DemographicsConfig demographics;

	/**
	 * A DailyConfig built from rootConfig.settings. Its default interval is
	 * AlarmManager.INTERVAL_DAY.
	 */
	private transient DailyConfig settings;

	private transient HeadingConfig heading;

	/**
	 * A NoDelayConfig built from rootConfig.processes. Its default interval is 0.
	 */
	private transient NoDelayConfig processes;

	/**
	 * Built from rootConfig.suppData, the same string that the triggers field is built from.
	 */
	private transient SuppDataConfig suppData;

	/**
	 * A MoatConfig built from rootConfig.viewability, reached through getHeartbeat and
	 * getMoatConfig.
	 */
	private transient MoatConfig viewability;

	private transient RefreshConfig refresh;

	private transient LogLevelConfig log;

	private transient ProxyConfig proxy;

	/**
	 * An AppUrlConfig built from rootConfig.templateBaseUrl, reached through getOrigin and
	 * getContentEndpoint.
	 */
	private transient AppUrlConfig templateBaseUrl;

	private transient ApplicationDetailsConfig applicationDetails;

	/**
	 * mode, activation and syncInfo are all built from the same rootConfig.general string.
	 */
	private transient ModeConfig mode;

	private transient ActivationConfig activation;

	private transient SyncInfo syncInfo;

	private transient IntegrationDetailsConfig integrationDetails;

	private transient NotificationsConfig notifications;

	private transient PlayerConfig videoPlayer;

	private transient MaxBitrateConfig videoWifi;

	private transient NetworkBitrateConfig videoCellular;

	/**
	 * Built from rootConfig.vastRequest, not from a section of its own name.
	 */
	private transient SupportedDurationsConfig supportedDurations;

	private transient VastConfig vastParsing;

	private transient NetworkStatisticsConfig networkStatistics;

	private transient CellularNetworkConfig cellularNetwork;

	private transient CreativeErrorConfig creativeError;

	private transient SuppDataErrorConfig suppDataError;

	private transient AnalyticsAppDetailsConfig analyticsApplicationDetails;

	private transient PrivacyConfig privacy;

	/**
	 * Display and video base urls, given a scheme and default-checked by BaseUrlConfig.
	 */
	private transient BaseUrlConfig ads;

	private transient FeaturesConfig features;

	/**
	 * Built from rootConfig.suppData. The trigger accessors dereference it directly, so they throw
	 * NullPointerException before initialize() has run.
	 */
	private transient TriggerSet triggers;

	/**
	 * equals compares this field only by its source string.
	 */
	private transient AdvAttributionConfig advAttribution;

	/**
	 * Like advAttribution, equals compares this field only by its source string.
	 */
	private transient GimbalConfig gimbal;

	/**
	 * Builds every section from rootConfig. Each call creates fresh objects and replaces any made
	 * by an earlier call. Nothing is parsed lazily, so all sections reflect the rootConfig present
	 * at the moment of the call.
	 */
	void initialize() {
		// Without this fallback every constructor below would dereference a null rootConfig. With
		// it, each section parses whatever an empty ConfigSections holds.
		if (this.rootConfig == null) {
			this.rootConfig = new ConfigSections();
		}

		this.location = new LocationConfig(this.rootConfig.location);
		this.battery = new BatteryConfig(this.rootConfig.battery);
		this.device = new DeviceConfig(this.rootConfig.device);
		this.demographics = new DemographicsConfig(this.rootConfig.demographics);
		this.settings = new DailyConfig(this.rootConfig.settings);
		this.heading = new HeadingConfig(this.rootConfig.heading);
		this.processes = new NoDelayConfig(this.rootConfig.processes);
		this.suppData = new SuppDataConfig(this.rootConfig.suppData);
		this.viewability = new MoatConfig(this.rootConfig.viewability);
		this.refresh = new RefreshConfig(this.rootConfig.refresh);
		this.log = new LogLevelConfig(this.rootConfig.log);
		this.proxy = new ProxyConfig(this.rootConfig.proxy);
		this.templateBaseUrl = new AppUrlConfig(this.rootConfig.templateBaseUrl);
		this.applicationDetails = new ApplicationDetailsConfig(this.rootConfig.applicationDetails);
		// One general string feeds three section objects, each parsing it on its own.
		this.mode = new ModeConfig(this.rootConfig.general);
		this.activation = new ActivationConfig(this.rootConfig.general);
		this.syncInfo = new SyncInfo(this.rootConfig.general);
		this.integrationDetails = new IntegrationDetailsConfig(this.rootConfig.integrationDetails);
		this.notifications = new NotificationsConfig(this.rootConfig.notifications);
		this.videoPlayer = new PlayerConfig(this.rootConfig.videoPlayer);
		this.videoWifi = new MaxBitrateConfig(this.rootConfig.videoWifi);
		this.videoCellular = new NetworkBitrateConfig(this.rootConfig.videoCellular);
		// Supported durations come from the vastRequest settings.
		this.supportedDurations = new SupportedDurationsConfig(this.rootConfig.vastRequest);
		this.vastParsing = new VastConfig(this.rootConfig.vastParsing);
		this.networkStatistics = new NetworkStatisticsConfig(this.rootConfig.networkStatistics);
		this.cellularNetwork = new CellularNetworkConfig(this.rootConfig.cellularNetwork);
		this.creativeError = new CreativeErrorConfig(this.rootConfig.creativeError);
		this.suppDataError = new SuppDataErrorConfig(this.rootConfig.suppDataError);
		this.analyticsApplicationDetails = new AnalyticsAppDetailsConfig(this.rootConfig.analyticsApplicationDetails);
		this.privacy = new PrivacyConfig(this.rootConfig.privacy);
		// BaseUrlConfig falls back to its built-in urls when the configured ones are rejected.
		this.ads = new BaseUrlConfig(this.rootConfig.ads);
		this.features = new FeaturesConfig(this.rootConfig.features);
		// TriggerSet reads the same suppData string as SuppDataConfig above, so one response
		// section drives both objects.
		this.triggers = new TriggerSet(this.rootConfig.suppData);
		this.advAttribution = new AdvAttributionConfig(this.rootConfig.advAttribution);
		this.gimbal = new GimbalConfig(this.rootConfig.gimbal);

	}

	/**
	 * Accessor names do not follow section types; getSession, for example, returns the location
	 * section. Choose an accessor by its return type. Each returns the field set in initialize(),
	 * and null before it runs.
	 */
	public LocationConfig getSession() {
		return this.location;
	}

	public BatteryConfig getPlacement() {
		return this.battery;
	}

	public DeviceConfig getAudio() {
		return this.device;
	}

	public DemographicsConfig getRequest() {
		return this.demographics;
	}

	public DailyConfig getPlayer() {
		return this.settings;
	}

	public HeadingConfig getTiming() {
		return this.heading;
	}

	/**
	 * Returns the NoDelayConfig section, not a section named after ads.
	 */
	public NoDelayConfig getAd() {
		return this.processes;
	}

	public SuppDataConfig getBuffer() {
		return this.suppData;
	}

	public MoatConfig getHeartbeat() {
		return this.viewability;
	}

	public RefreshConfig getLog() {
		return this.refresh;
	}

	public LogLevelConfig getMedia() {
		return this.log;
	}

	/**
	 * Returns the ProxyConfig section. getProxy returns application details instead.
	 */
	public ProxyConfig getNetwork() {
		return this.proxy;
	}

	public AppUrlConfig getOrigin() {
		return this.templateBaseUrl;
	}

	public ApplicationDetailsConfig getProxy() {
		return this.applicationDetails;
	}

	/**
	 * Returns the same ModeConfig as getModeConfig.
	 */
	public ModeConfig getQuota() {
		return this.mode;
	}

	public ActivationConfig getActivation() {
		return this.activation;
	}

	public SyncInfo getSyncInfo() {
		return this.syncInfo;
	}

	public IntegrationDetailsConfig getRetry() {
		return this.integrationDetails;
	}

	public NotificationsConfig getSchedule() {
		return this.notifications;
	}

	public PlayerConfig getTracking() {
		return this.videoPlayer;
	}

	public MaxBitrateConfig getUpload() {
		return this.videoWifi;
	}

	public NetworkBitrateConfig getVideo() {
		return this.videoCellular;
	}

	public VastConfig getWindow() {
		return this.vastParsing;
	}

	public SupportedDurationsConfig getSupportedDurations() {
		return this.supportedDurations;
	}

	/**
	 * Returns the network statistics section, not the templateBaseUrl origin section.
	 */
	public NetworkStatisticsConfig getOriginConfig() {
		return this.networkStatistics;
	}

	public CellularNetworkConfig getFilter() {
		return this.cellularNetwork;
	}

	public CreativeErrorConfig getTrackingConfig() {
		return this.creativeError;
	}

	public SuppDataErrorConfig getNullConfig() {
		return this.suppDataError;
	}

	public AnalyticsAppDetailsConfig getSdk() {
		return this.analyticsApplicationDetails;
	}

	public PrivacyConfig getWindowConfig() {
		return this.privacy;
	}

	public BaseUrlConfig getBaseUrl() {
		return this.ads;
	}

	public FeaturesConfig getVideoConfig() {
		return this.features;
	}

	// The sections under the names their callers use, grouped by the response section they come from.

	// location_config

	public LocationConfig getPrivacyFlags() {
		// getPrivacyFlags, getGpsScheduler, getLocationSettings, getLocationConfig and getSession
		// all return this one location object.
		return this.location;
	}

	public LocationConfig getGpsScheduler() {
		return this.location;
	}

	public LocationConfig getLocationSettings() {
		return this.location;
	}

	public LocationConfig getLocationConfig() {
		return this.location;
	}

	// device_config

	public DeviceConfig getDevice() {
		// Same object as getAudio.
		return this.device;
	}

	// supp_data_config

	public SuppDataConfig getCollectorConfig() {
		// These seven accessors and getBuffer all return the single suppData section; none of them
		// narrows it to a part.
		return this.suppData;
	}

	public SuppDataConfig getCollectionSettings() {
		return this.suppData;
	}

	public SuppDataConfig getCollectionLimits() {
		return this.suppData;
	}

	public SuppDataConfig getCollectionFilters() {
		return this.suppData;
	}

	public SuppDataConfig getCollectionTimes() {
		return this.suppData;
	}

	public SuppDataConfig getCollectionRules() {
		return this.suppData;
	}

	public SuppDataConfig getExclusionList() {
		return this.suppData;
	}

	// the "triggers" of supp_data_config

	public TriggerSet getTriggers() {
		// getTriggers and getVisitConfig return the same TriggerSet. The accessors that follow
		// reach into its fields, so they need initialize() to have run.
		return this.triggers;
	}

	public TriggerSet getVisitConfig() {
		return this.triggers;
	}

	public TriggerConfig getWifiTrigger() {
		return this.triggers.wifi;
	}

	public TriggerConfig getCellularTrigger() {
		return this.triggers.cellular;
	}

	public TriggerConfig getGeofenceLingerTrigger() {
		return this.triggers.geofenceLinger;
	}

	public TriggerConfig getGeofencePointTrigger() {
		return this.triggers.geofencePoint;
	}

	public TriggerConfig getGeofenceSimpleTrigger() {
		return this.triggers.geofenceSimple;
	}

	public TriggerConfig getBluetoothTrigger() {
		return this.triggers.bluetooth;
	}

	public TriggerConfig getBluetoothConfig() {
		// Alias of getBluetoothTrigger; both return triggers.bluetooth.
		return this.triggers.bluetooth;
	}

	public TriggerConfig getGeofenceExitTrigger() {
		return this.triggers.geofenceExit;
	}

	public TriggerConfig getScreenOnTrigger() {
		return this.triggers.screenOn;
	}

	public TriggerConfig getJob2007Config() {
		// Same screenOn trigger as getScreenOnTrigger.
		return this.triggers.screenOn;
	}

	public TriggerConfig getVisitOnExitTrigger() {
		return this.triggers.visitOnExit;
	}

	public TriggerConfig getJob2009Config() {
		// Returns visitOnSilence, which no other accessor here exposes.
		return this.triggers.visitOnSilence;
	}

	// viewability_config

	public MoatConfig getMoatConfig() {
		// Same object as getHeartbeat.
		return this.viewability;
	}

	// adv_attribution_config

	public AdvAttributionConfig getAdvAttributionConfig() {
		// The only accessor for advAttribution.
		return this.advAttribution;
	}

	// gimbal_config

	public GimbalConfig getGimbalConfig() {
		// The only accessor for gimbal.
		return this.gimbal;
	}

	// refresh_config

	public RefreshConfig getRefreshSettings() {
		// getRefreshSettings, getActivityInitTrigger and getLog all return this refresh object.
		return this.refresh;
	}

	public RefreshConfig getActivityInitTrigger() {
		return this.refresh;
	}

	// log_config

	public LogLevelConfig getLogConfig() {
		// Same LogLevelConfig as getMedia.
		return this.log;
	}

	// template_base_url_config

	public AppUrlConfig getContentEndpoint() {
		// Same object as getOrigin.
		return this.templateBaseUrl;
	}

	// application_details_config

	public ApplicationDetailsConfig getProxyRequest() {
		// Same object as getProxy.
		return this.applicationDetails;
	}

	// general_config

	public ModeConfig getModeConfig() {
		// Its mode value is -1, 0, 1 or 2, as set by ModeConfig.parse.
		return this.mode;
	}

	// network_statistics_config

	public NetworkStatisticsConfig getStatistics() {
		// These three accessors and getOriginConfig share one network statistics object.
		return this.networkStatistics;
	}

	public NetworkStatisticsConfig getStatisticsConfig() {
		return this.networkStatistics;
	}

	public NetworkStatisticsConfig getStatsInterval() {
		return this.networkStatistics;
	}

	// cellular_network_config

	public CellularNetworkConfig getCellular() {
		// Same object as getFilter and getNetworkInfoConfig.
		return this.cellularNetwork;
	}

	public CellularNetworkConfig getNetworkInfoConfig() {
		return this.cellularNetwork;
	}

	// notifications_config

	public NotificationsConfig getNotificationSettings() {
		// Same object as getSchedule.
		return this.notifications;
	}

	// creative_error_config

	public CreativeErrorConfig getCreativeError() {
		// Same object as getTrackingConfig.
		return this.creativeError;
	}

	// supp_data_error_config

	public SuppDataErrorConfig getSuppDataError() {
		// Same object as getNullConfig.
		return this.suppDataError;
	}

	// analytics_application_details_config

	public AnalyticsAppDetailsConfig getAnalytics() {
		// These four accessors and getSdk all return the analytics application details section.
		return this.analyticsApplicationDetails;
	}

	public AnalyticsAppDetailsConfig getAppInfoConfig() {
		return this.analyticsApplicationDetails;
	}

	public AnalyticsAppDetailsConfig getSdkConfig() {
		return this.analyticsApplicationDetails;
	}

	public AnalyticsAppDetailsConfig getDeferredHeartbeat() {
		return this.analyticsApplicationDetails;
	}

	// features_config

	public FeaturesConfig getVideoInterstitialConfig() {
		// Both features accessors and getVideoConfig return one FeaturesConfig.
		return this.features;
	}

	public FeaturesConfig getExtensionConfig() {
		return this.features;
	}

	// ads_config

	public BaseUrlConfig getAdEndpoint() {
		// Both ads accessors and getBaseUrl return one BaseUrlConfig.
		return this.ads;
	}

	public BaseUrlConfig getEndpointConfig() {
		return this.ads;
	}

	// privacy_config

	public PrivacyConfig getPrivacy() {
		// Same object as getWindowConfig.
		return this.privacy;
	}

	public PrivacyConfig getTrackingSettings() {
		return this.privacy;
	}

	// Returns the section config that is an instance of the given class, or null.
	public BaseConfig findConfig(@NonNull Class aClass) {
		// Sections are tested in a fixed order and the first match wins, so the order decides the
		// result for a supertype. DailyConfig (settings) is tested before NoDelayConfig
		// (processes), so IntervalConfig.class yields settings unless location or device already
		// matched. Before initialize() every field is null and isInstance(null) is false, so the
		// result is null.
		if (aClass.isInstance(this.location)) {
			return this.location;
		} else if (aClass.isInstance(this.device)) {
			return this.device;
		} else if (aClass.isInstance(this.settings)) {
			return this.settings;
		} else if (aClass.isInstance(this.battery)) {
			return this.battery;
		} else if (aClass.isInstance(this.heading)) {
			return this.heading;
		} else if (aClass.isInstance(this.demographics)) {
			return this.demographics;
		} else if (aClass.isInstance(this.processes)) {
			return this.processes;
		} else if (aClass.isInstance(this.applicationDetails)) {
			return this.applicationDetails;
		} else if (aClass.isInstance(this.integrationDetails)) {
			return this.integrationDetails;
		} else if (aClass.isInstance(this.notifications)) {
			return this.notifications;
		} else if (aClass.isInstance(this.networkStatistics)) {
			return this.networkStatistics;
		} else {
			// Reached for any class that none of the eleven searched sections is an instance of.
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		// Compares info and each built section but not rootConfig. Two sets whose raw text differs
		// are equal when they parse to equal sections.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ConfigSet configSet = (ConfigSet)o;

		// Each check below is null-safe: two null fields count as equal, and one null field makes
		// the sets differ.
		if (this.info != null ? !this.info.equals(configSet.info) : configSet.info != null) { return false; }
		if (this.location != null ? !this.location.equals(configSet.location) : configSet.location != null) {
			return false;
		}
		if (this.battery != null ? !this.battery.equals(configSet.battery) : configSet.battery != null) { return false; }
		if (this.device != null ? !this.device.equals(configSet.device) : configSet.device != null) { return false; }
		if (this.demographics != null ? !this.demographics.equals(configSet.demographics) : configSet.demographics != null) {
			return false;
		}
		if (this.settings != null ? !this.settings.equals(configSet.settings) : configSet.settings != null) { return false; }
		if (this.heading != null ? !this.heading.equals(configSet.heading) : configSet.heading != null) { return false; }
		if (this.processes != null ? !this.processes.equals(configSet.processes) : configSet.processes != null) { return false; }
		if (this.suppData != null ? !this.suppData.equals(configSet.suppData) : configSet.suppData != null) { return false; }
		if (this.viewability != null ? !this.viewability.equals(configSet.viewability) : configSet.viewability != null) {
			return false;
		}
		if (this.refresh != null ? !this.refresh.equals(configSet.refresh) : configSet.refresh != null) { return false; }
		if (this.log != null ? !this.log.equals(configSet.log) : configSet.log != null) { return false; }
		if (this.proxy != null ? !this.proxy.equals(configSet.proxy) : configSet.proxy != null) {
			return false;
		}
		if (this.templateBaseUrl != null ? !this.templateBaseUrl.equals(configSet.templateBaseUrl) : configSet.templateBaseUrl != null) { return false; }
		if (this.applicationDetails != null ? !this.applicationDetails.equals(configSet.applicationDetails) : configSet.applicationDetails != null) { return false; }
		if (this.mode != null ? !this.mode.equals(configSet.mode) : configSet.mode != null) { return false; }
		if (this.integrationDetails != null ? !this.integrationDetails.equals(configSet.integrationDetails) : configSet.integrationDetails != null) { return false; }
		if (this.notifications != null ? !this.notifications.equals(configSet.notifications) : configSet.notifications != null) {
			return false;
		}
		if (this.videoPlayer != null ? !this.videoPlayer.equals(configSet.videoPlayer) : configSet.videoPlayer != null) {
			return false;
		}
		if (this.videoWifi != null ? !this.videoWifi.equals(configSet.videoWifi) : configSet.videoWifi != null) { return false; }
		if (this.videoCellular != null ? !this.videoCellular.equals(configSet.videoCellular) : configSet.videoCellular != null) { return false; }
		if (this.supportedDurations != null ? !this.supportedDurations.equals(configSet.supportedDurations) : configSet.supportedDurations != null) { return false; }
		if (this.vastParsing != null ? !this.vastParsing.equals(configSet.vastParsing) : configSet.vastParsing != null) { return false; }
		if (this.networkStatistics != null ? !this.networkStatistics.equals(configSet.networkStatistics) : configSet.networkStatistics != null) { return false; }
		if (this.cellularNetwork != null ? !this.cellularNetwork.equals(configSet.cellularNetwork) : configSet.cellularNetwork != null) { return false; }
		if (this.creativeError != null ? !this.creativeError.equals(configSet.creativeError) : configSet.creativeError != null) { return false; }
		if (this.suppDataError != null ? !this.suppDataError.equals(configSet.suppDataError) : configSet.suppDataError != null) { return false; }
		if (this.analyticsApplicationDetails != null ? !this.analyticsApplicationDetails.equals(configSet.analyticsApplicationDetails) : configSet.analyticsApplicationDetails != null) { return false; }
		if (this.privacy != null ? !this.privacy.equals(configSet.privacy) : configSet.privacy != null) { return false; }
		if (this.ads != null ? !this.ads.equals(configSet.ads) : configSet.ads != null) { return false; }
		if (this.features != null ? !this.features.equals(configSet.features) : configSet.features != null) { return false; }
		if (this.activation != null ? !this.activation.equals(configSet.activation) : configSet.activation != null) { return false; }
		if (this.syncInfo != null ? !this.syncInfo.equals(configSet.syncInfo) : configSet.syncInfo != null) { return false; }
		// advAttribution and gimbal are compared only by their source strings. TextUtils.equals
		// treats two null sources as equal.
		if (this.advAttribution != null ? configSet.advAttribution == null || !TextUtils.equals(this.advAttribution.source, configSet.advAttribution.source) : configSet.advAttribution != null) { return false; }
		if (this.gimbal != null ? configSet.gimbal == null || !TextUtils.equals(this.gimbal.source, configSet.gimbal.source) : configSet.gimbal != null) { return false; }
		// triggers is compared last, with full TriggerSet equality.
		return this.triggers != null ? this.triggers.equals(configSet.triggers) : configSet.triggers == null;
	}

	@Override
	public int hashCode() {
		// Fields are folded in with the usual 31 multiplier, and a null field adds 0. activation,
		// syncInfo, advAttribution and gimbal are not folded in, so they never change the hash.
		int result = this.info != null ? this.info.hashCode() : 0;
		result = 31 * result + (this.rootConfig != null ? this.rootConfig.hashCode() : 0);
		result = 31 * result + (this.location != null ? this.location.hashCode() : 0);
		result = 31 * result + (this.battery != null ? this.battery.hashCode() : 0);
		result = 31 * result + (this.device != null ? this.device.hashCode() : 0);
		result = 31 * result + (this.demographics != null ? this.demographics.hashCode() : 0);
		result = 31 * result + (this.settings != null ? this.settings.hashCode() : 0);
		result = 31 * result + (this.heading != null ? this.heading.hashCode() : 0);
		result = 31 * result + (this.processes != null ? this.processes.hashCode() : 0);
		result = 31 * result + (this.suppData != null ? this.suppData.hashCode() : 0);
		result = 31 * result + (this.viewability != null ? this.viewability.hashCode() : 0);
		result = 31 * result + (this.refresh != null ? this.refresh.hashCode() : 0);
		result = 31 * result + (this.log != null ? this.log.hashCode() : 0);
		result = 31 * result + (this.proxy != null ? this.proxy.hashCode() : 0);
		result = 31 * result + (this.templateBaseUrl != null ? this.templateBaseUrl.hashCode() : 0);
		result = 31 * result + (this.applicationDetails != null ? this.applicationDetails.hashCode() : 0);
		result = 31 * result + (this.mode != null ? this.mode.hashCode() : 0);
		result = 31 * result + (this.integrationDetails != null ? this.integrationDetails.hashCode() : 0);
		result = 31 * result + (this.notifications != null ? this.notifications.hashCode() : 0);
		result = 31 * result + (this.videoPlayer != null ? this.videoPlayer.hashCode() : 0);
		result = 31 * result + (this.videoWifi != null ? this.videoWifi.hashCode() : 0);
		result = 31 * result + (this.videoCellular != null ? this.videoCellular.hashCode() : 0);
		result = 31 * result + (this.supportedDurations != null ? this.supportedDurations.hashCode() : 0);
		result = 31 * result + (this.vastParsing != null ? this.vastParsing.hashCode() : 0);
		result = 31 * result + (this.networkStatistics != null ? this.networkStatistics.hashCode() : 0);
		result = 31 * result + (this.cellularNetwork != null ? this.cellularNetwork.hashCode() : 0);
		result = 31 * result + (this.creativeError != null ? this.creativeError.hashCode() : 0);
		result = 31 * result + (this.suppDataError != null ? this.suppDataError.hashCode() : 0);
		result = 31 * result + (this.analyticsApplicationDetails != null ? this.analyticsApplicationDetails.hashCode() : 0);
		result = 31 * result + (this.ads != null ? this.ads.hashCode() : 0);
		result = 31 * result + (this.features != null ? this.features.hashCode() : 0);
		result = 31 * result + (this.privacy != null ? this.privacy.hashCode() : 0);
		result = 31 * result + (this.triggers != null ? this.triggers.hashCode() : 0);
		return result;
	}
}
