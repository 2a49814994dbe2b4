package com.garrotor.advert.config;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public final class ConfigSet {

	public VersionKey info;

	ConfigSections rootConfig;

	private transient LocationConfig session;

	private transient BatteryConfig placement;

	private transient DeviceConfig audio;

	private transient DemographicsConfig request;

	private transient DailyConfig player;

	private transient HeadingConfig timing;

	private transient NoDelayConfig ad;

	private transient SuppDataConfig buffer;

	private transient MoatConfig heartbeat;

	private transient RefreshConfig log;

	private transient LogLevelConfig media;

	private transient ProxyConfig network;

	private transient AppUrlConfig origin;

	private transient ApplicationDetailsConfig proxy;

	private transient ModeConfig quota;

	private transient ActivationConfig activation;

	private transient SyncInfo syncInfo;

	private transient IntegrationDetailsConfig retry;

	private transient NotificationsConfig schedule;

	private transient PlayerConfig tracking;

	private transient MaxBitrateConfig upload;

	private transient NetworkBitrateConfig video;

	private transient SupportedDurationsConfig duration2;

	private transient VastConfig window;

	private transient NetworkStatisticsConfig originConfig;

	private transient CellularNetworkConfig filter;

	private transient CreativeErrorConfig trackingConfig;

	private transient SuppDataErrorConfig nullConfig;

	private transient AnalyticsAppDetailsConfig sdk;

	private transient PrivacyConfig windowConfig;

	private transient BaseUrlConfig baseUrl;

	private transient FeaturesConfig videoConfig;

	private transient TriggerSet triggers;

	private transient AdvAttributionConfig advAttribution;

	private transient GimbalConfig gimbal;

	void initialize() {
		if (this.rootConfig == null) {
			this.rootConfig = new ConfigSections();
		}

		this.session = new LocationConfig(this.rootConfig.location);
		this.placement = new BatteryConfig(this.rootConfig.battery);
		this.audio = new DeviceConfig(this.rootConfig.device);
		this.request = new DemographicsConfig(this.rootConfig.demographics);
		this.player = new DailyConfig(this.rootConfig.settings);
		this.timing = new HeadingConfig(this.rootConfig.heading);
		this.ad = new NoDelayConfig(this.rootConfig.processes);
		this.buffer = new SuppDataConfig(this.rootConfig.suppData);
		this.heartbeat = new MoatConfig(this.rootConfig.viewability);
		this.log = new RefreshConfig(this.rootConfig.refresh);
		this.media = new LogLevelConfig(this.rootConfig.log);
		this.network = new ProxyConfig(this.rootConfig.proxy);
		this.origin = new AppUrlConfig(this.rootConfig.templateBaseUrl);
		this.proxy = new ApplicationDetailsConfig(this.rootConfig.applicationDetails);
		this.quota = new ModeConfig(this.rootConfig.general);
		this.activation = new ActivationConfig(this.rootConfig.general);
		this.syncInfo = new SyncInfo(this.rootConfig.general);
		this.retry = new IntegrationDetailsConfig(this.rootConfig.integrationDetails);
		this.schedule = new NotificationsConfig(this.rootConfig.notifications);
		this.tracking = new PlayerConfig(this.rootConfig.videoPlayer);
		this.upload = new MaxBitrateConfig(this.rootConfig.videoWifi);
		this.video = new NetworkBitrateConfig(this.rootConfig.videoCellular);
		this.duration2 = new SupportedDurationsConfig(this.rootConfig.vastRequest);
		this.window = new VastConfig(this.rootConfig.vastParsing);
		this.originConfig = new NetworkStatisticsConfig(this.rootConfig.networkStatistics);
		this.filter = new CellularNetworkConfig(this.rootConfig.cellularNetwork);
		this.trackingConfig = new CreativeErrorConfig(this.rootConfig.creativeError);
		this.nullConfig = new SuppDataErrorConfig(this.rootConfig.suppDataError);
		this.sdk = new AnalyticsAppDetailsConfig(this.rootConfig.analyticsApplicationDetails);
		this.windowConfig = new PrivacyConfig(this.rootConfig.privacy);
		this.baseUrl = new BaseUrlConfig(this.rootConfig.ads);
		this.videoConfig = new FeaturesConfig(this.rootConfig.features);
		this.triggers = new TriggerSet(this.rootConfig.suppData);
		this.advAttribution = new AdvAttributionConfig(this.rootConfig.advAttribution);
		this.gimbal = new GimbalConfig(this.rootConfig.gimbal);

	}

	public LocationConfig getSession() {
		return this.session;
	}

	public BatteryConfig getPlacement() {
		return this.placement;
	}

	public DeviceConfig getAudio() {
		return this.audio;
	}

	public DemographicsConfig getRequest() {
		return this.request;
	}

	public DailyConfig getPlayer() {
		return this.player;
	}

	public HeadingConfig getTiming() {
		return this.timing;
	}

	public NoDelayConfig getAd() {
		return this.ad;
	}

	public SuppDataConfig getBuffer() {
		return this.buffer;
	}

	public MoatConfig getHeartbeat() {
		return this.heartbeat;
	}

	public RefreshConfig getLog() {
		return this.log;
	}

	public LogLevelConfig getMedia() {
		return this.media;
	}

	public ProxyConfig getNetwork() {
		return this.network;
	}

	public AppUrlConfig getOrigin() {
		return this.origin;
	}

	public ApplicationDetailsConfig getProxy() {
		return this.proxy;
	}

	public ModeConfig getQuota() {
		return this.quota;
	}

	public ActivationConfig getActivation() {
		return this.activation;
	}

	public SyncInfo getSyncInfo() {
		return this.syncInfo;
	}

	public IntegrationDetailsConfig getRetry() {
		return this.retry;
	}

	public NotificationsConfig getSchedule() {
		return this.schedule;
	}

	public PlayerConfig getTracking() {
		return this.tracking;
	}

	public MaxBitrateConfig getUpload() {
		return this.upload;
	}

	public NetworkBitrateConfig getVideo() {
		return this.video;
	}

	public VastConfig getWindow() {
		return this.window;
	}

	public SupportedDurationsConfig getSupportedDurations() {
		return this.duration2;
	}

	public NetworkStatisticsConfig getOriginConfig() {
		return this.originConfig;
	}

	public CellularNetworkConfig getFilter() {
		return this.filter;
	}

	public CreativeErrorConfig getTrackingConfig() {
		return this.trackingConfig;
	}

	public SuppDataErrorConfig getNullConfig() {
		return this.nullConfig;
	}

	public AnalyticsAppDetailsConfig getSdk() {
		return this.sdk;
	}

	public PrivacyConfig getWindowConfig() {
		return this.windowConfig;
	}

	public BaseUrlConfig getBaseUrl() {
		return this.baseUrl;
	}

	public FeaturesConfig getVideoConfig() {
		return this.videoConfig;
	}

	// The sections under the names their callers use, grouped by the response section they come from.

	// location_config

	public LocationConfig getPrivacyFlags() {
		return this.session;
	}

	public LocationConfig getGpsScheduler() {
		return this.session;
	}

	public LocationConfig getLocationSettings() {
		return this.session;
	}

	public LocationConfig getLocationConfig() {
		return this.session;
	}

	// device_config

	public DeviceConfig getDevice() {
		return this.audio;
	}

	// supp_data_config

	public SuppDataConfig getCollectorConfig() {
		return this.buffer;
	}

	public SuppDataConfig getCollectionSettings() {
		return this.buffer;
	}

	public SuppDataConfig getCollectionLimits() {
		return this.buffer;
	}

	public SuppDataConfig getCollectionFilters() {
		return this.buffer;
	}

	public SuppDataConfig getCollectionTimes() {
		return this.buffer;
	}

	public SuppDataConfig getCollectionRules() {
		return this.buffer;
	}

	public SuppDataConfig getExclusionList() {
		return this.buffer;
	}

	// the "triggers" of supp_data_config

	public TriggerSet getTriggers() {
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
		return this.triggers.bluetooth;
	}

	public TriggerConfig getGeofenceExitTrigger() {
		return this.triggers.geofenceExit;
	}

	public TriggerConfig getScreenOnTrigger() {
		return this.triggers.screenOn;
	}

	public TriggerConfig getJob2007Config() {
		return this.triggers.screenOn;
	}

	public TriggerConfig getVisitOnExitTrigger() {
		return this.triggers.visitOnExit;
	}

	public TriggerConfig getJob2009Config() {
		return this.triggers.visitOnSilence;
	}

	// viewability_config

	public MoatConfig getMoatConfig() {
		return this.heartbeat;
	}

	// adv_attribution_config

	public AdvAttributionConfig getAdvAttributionConfig() {
		return this.advAttribution;
	}

	// gimbal_config

	public GimbalConfig getGimbalConfig() {
		return this.gimbal;
	}

	// refresh_config

	public RefreshConfig getRefreshSettings() {
		return this.log;
	}

	public RefreshConfig getActivityInitTrigger() {
		return this.log;
	}

	// log_config

	public LogLevelConfig getLogConfig() {
		return this.media;
	}

	// template_base_url_config

	public AppUrlConfig getContentEndpoint() {
		return this.origin;
	}

	// application_details_config

	public ApplicationDetailsConfig getProxyRequest() {
		return this.proxy;
	}

	// general_config

	public ModeConfig getModeConfig() {
		return this.quota;
	}

	// network_statistics_config

	public NetworkStatisticsConfig getStatistics() {
		return this.originConfig;
	}

	public NetworkStatisticsConfig getStatisticsConfig() {
		return this.originConfig;
	}

	public NetworkStatisticsConfig getStatsInterval() {
		return this.originConfig;
	}

	// cellular_network_config

	public CellularNetworkConfig getCellular() {
		return this.filter;
	}

	public CellularNetworkConfig getNetworkInfoConfig() {
		return this.filter;
	}

	// notifications_config

	public NotificationsConfig getNotificationSettings() {
		return this.schedule;
	}

	// creative_error_config

	public CreativeErrorConfig getCreativeError() {
		return this.trackingConfig;
	}

	// supp_data_error_config

	public SuppDataErrorConfig getSuppDataError() {
		return this.nullConfig;
	}

	// analytics_application_details_config

	public AnalyticsAppDetailsConfig getAnalytics() {
		return this.sdk;
	}

	public AnalyticsAppDetailsConfig getAppInfoConfig() {
		return this.sdk;
	}

	public AnalyticsAppDetailsConfig getSdkConfig() {
		return this.sdk;
	}

	public AnalyticsAppDetailsConfig getDeferredHeartbeat() {
		return this.sdk;
	}

	// features_config

	public FeaturesConfig getVideoInterstitialConfig() {
		return this.videoConfig;
	}

	public FeaturesConfig getExtensionConfig() {
		return this.videoConfig;
	}

	// ads_config

	public BaseUrlConfig getAdEndpoint() {
		return this.baseUrl;
	}

	public BaseUrlConfig getEndpointConfig() {
		return this.baseUrl;
	}

	// privacy_config

	public PrivacyConfig getPrivacy() {
		return this.windowConfig;
	}

	public PrivacyConfig getTrackingSettings() {
		return this.windowConfig;
	}

	// Returns the section config that is an instance of the given class, or null.
	public BaseConfig findConfig(@NonNull Class aClass) {
		if (aClass.isInstance(this.session)) {
			return this.session;
		} else if (aClass.isInstance(this.audio)) {
			return this.audio;
		} else if (aClass.isInstance(this.player)) {
			return this.player;
		} else if (aClass.isInstance(this.placement)) {
			return this.placement;
		} else if (aClass.isInstance(this.timing)) {
			return this.timing;
		} else if (aClass.isInstance(this.request)) {
			return this.request;
		} else if (aClass.isInstance(this.ad)) {
			return this.ad;
		} else if (aClass.isInstance(this.proxy)) {
			return this.proxy;
		} else if (aClass.isInstance(this.retry)) {
			return this.retry;
		} else if (aClass.isInstance(this.schedule)) {
			return this.schedule;
		} else if (aClass.isInstance(this.originConfig)) {
			return this.originConfig;
		} else {
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ConfigSet configSet = (ConfigSet)o;

		if (this.info != null ? !this.info.equals(configSet.info) : configSet.info != null) { return false; }
		if (this.session != null ? !this.session.equals(configSet.session) : configSet.session != null) {
			return false;
		}
		if (this.placement != null ? !this.placement.equals(configSet.placement) : configSet.placement != null) { return false; }
		if (this.audio != null ? !this.audio.equals(configSet.audio) : configSet.audio != null) { return false; }
		if (this.request != null ? !this.request.equals(configSet.request) : configSet.request != null) {
			return false;
		}
		if (this.player != null ? !this.player.equals(configSet.player) : configSet.player != null) { return false; }
		if (this.timing != null ? !this.timing.equals(configSet.timing) : configSet.timing != null) { return false; }
		if (this.ad != null ? !this.ad.equals(configSet.ad) : configSet.ad != null) { return false; }
		if (this.buffer != null ? !this.buffer.equals(configSet.buffer) : configSet.buffer != null) { return false; }
		if (this.heartbeat != null ? !this.heartbeat.equals(configSet.heartbeat) : configSet.heartbeat != null) {
			return false;
		}
		if (this.log != null ? !this.log.equals(configSet.log) : configSet.log != null) { return false; }
		if (this.media != null ? !this.media.equals(configSet.media) : configSet.media != null) { return false; }
		if (this.network != null ? !this.network.equals(configSet.network) : configSet.network != null) {
			return false;
		}
		if (this.origin != null ? !this.origin.equals(configSet.origin) : configSet.origin != null) { return false; }
		if (this.proxy != null ? !this.proxy.equals(configSet.proxy) : configSet.proxy != null) { return false; }
		if (this.quota != null ? !this.quota.equals(configSet.quota) : configSet.quota != null) { return false; }
		if (this.retry != null ? !this.retry.equals(configSet.retry) : configSet.retry != null) { return false; }
		if (this.schedule != null ? !this.schedule.equals(configSet.schedule) : configSet.schedule != null) {
			return false;
		}
		if (this.tracking != null ? !this.tracking.equals(configSet.tracking) : configSet.tracking != null) {
			return false;
		}
		if (this.upload != null ? !this.upload.equals(configSet.upload) : configSet.upload != null) { return false; }
		if (this.video != null ? !this.video.equals(configSet.video) : configSet.video != null) { return false; }
		if (this.duration2 != null ? !this.duration2.equals(configSet.duration2) : configSet.duration2 != null) { return false; }
		if (this.window != null ? !this.window.equals(configSet.window) : configSet.window != null) { return false; }
		if (this.originConfig != null ? !this.originConfig.equals(configSet.originConfig) : configSet.originConfig != null) { return false; }
		if (this.filter != null ? !this.filter.equals(configSet.filter) : configSet.filter != null) { return false; }
		if (this.trackingConfig != null ? !this.trackingConfig.equals(configSet.trackingConfig) : configSet.trackingConfig != null) { return false; }
		if (this.nullConfig != null ? !this.nullConfig.equals(configSet.nullConfig) : configSet.nullConfig != null) { return false; }
		if (this.sdk != null ? !this.sdk.equals(configSet.sdk) : configSet.sdk != null) { return false; }
		if (this.windowConfig != null ? !this.windowConfig.equals(configSet.windowConfig) : configSet.windowConfig != null) { return false; }
		if (this.baseUrl != null ? !this.baseUrl.equals(configSet.baseUrl) : configSet.baseUrl != null) { return false; }
		if (this.videoConfig != null ? !this.videoConfig.equals(configSet.videoConfig) : configSet.videoConfig != null) { return false; }
		if (this.activation != null ? !this.activation.equals(configSet.activation) : configSet.activation != null) { return false; }
		if (this.syncInfo != null ? !this.syncInfo.equals(configSet.syncInfo) : configSet.syncInfo != null) { return false; }
		if (this.advAttribution != null ? configSet.advAttribution == null || !TextUtils.equals(this.advAttribution.source, configSet.advAttribution.source) : configSet.advAttribution != null) { return false; }
		if (this.gimbal != null ? configSet.gimbal == null || !TextUtils.equals(this.gimbal.source, configSet.gimbal.source) : configSet.gimbal != null) { return false; }
		return this.triggers != null ? this.triggers.equals(configSet.triggers) : configSet.triggers == null;
	}

	@Override
	public int hashCode() {
		int result = this.info != null ? this.info.hashCode() : 0;
		result = 31 * result + (this.rootConfig != null ? this.rootConfig.hashCode() : 0);
		result = 31 * result + (this.session != null ? this.session.hashCode() : 0);
		result = 31 * result + (this.placement != null ? this.placement.hashCode() : 0);
		result = 31 * result + (this.audio != null ? this.audio.hashCode() : 0);
		result = 31 * result + (this.request != null ? this.request.hashCode() : 0);
		result = 31 * result + (this.player != null ? this.player.hashCode() : 0);
		result = 31 * result + (this.timing != null ? this.timing.hashCode() : 0);
		result = 31 * result + (this.ad != null ? this.ad.hashCode() : 0);
		result = 31 * result + (this.buffer != null ? this.buffer.hashCode() : 0);
		result = 31 * result + (this.heartbeat != null ? this.heartbeat.hashCode() : 0);
		result = 31 * result + (this.log != null ? this.log.hashCode() : 0);
		result = 31 * result + (this.media != null ? this.media.hashCode() : 0);
		result = 31 * result + (this.network != null ? this.network.hashCode() : 0);
		result = 31 * result + (this.origin != null ? this.origin.hashCode() : 0);
		result = 31 * result + (this.proxy != null ? this.proxy.hashCode() : 0);
		result = 31 * result + (this.quota != null ? this.quota.hashCode() : 0);
		result = 31 * result + (this.retry != null ? this.retry.hashCode() : 0);
		result = 31 * result + (this.schedule != null ? this.schedule.hashCode() : 0);
		result = 31 * result + (this.tracking != null ? this.tracking.hashCode() : 0);
		result = 31 * result + (this.upload != null ? this.upload.hashCode() : 0);
		result = 31 * result + (this.video != null ? this.video.hashCode() : 0);
		result = 31 * result + (this.duration2 != null ? this.duration2.hashCode() : 0);
		result = 31 * result + (this.window != null ? this.window.hashCode() : 0);
		result = 31 * result + (this.originConfig != null ? this.originConfig.hashCode() : 0);
		result = 31 * result + (this.filter != null ? this.filter.hashCode() : 0);
		result = 31 * result + (this.trackingConfig != null ? this.trackingConfig.hashCode() : 0);
		result = 31 * result + (this.nullConfig != null ? this.nullConfig.hashCode() : 0);
		result = 31 * result + (this.sdk != null ? this.sdk.hashCode() : 0);
		result = 31 * result + (this.baseUrl != null ? this.baseUrl.hashCode() : 0);
		result = 31 * result + (this.videoConfig != null ? this.videoConfig.hashCode() : 0);
		result = 31 * result + (this.windowConfig != null ? this.windowConfig.hashCode() : 0);
		result = 31 * result + (this.triggers != null ? this.triggers.hashCode() : 0);
		return result;
	}
}
