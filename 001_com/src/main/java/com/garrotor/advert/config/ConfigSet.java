package com.garrotor.advert.config;

import androidx.annotation.NonNull;

public final class ConfigSet {

	public VersionKey info;

	ConfigSections rootConfig;

	private transient PrivacyFlags session;

	private transient PlacementConfig placement;

	private transient AudioConfig audio;

	private transient RequestConfig request;

	private transient DailyConfig player;

	private transient DurationConfig timing;

	private transient NoDelayConfig ad;

	private transient AdSdkConfig buffer;

	private transient MoatConfig heartbeat;

	private transient BufferConfig log;

	private transient LogLevelConfig media;

	private transient HeartbeatConfig network;

	private transient AppUrlConfig origin;

	private transient AdConfig proxy;

	private transient ModeConfig quota;

	private transient QuotaConfig retry;

	private transient RetryConfig schedule;

	private transient PlayerConfig tracking;

	private transient MaxBitrateConfig upload;

	private transient NetworkBitrateConfig video;

	private transient DurationConfig2 duration2;

	private transient VastConfig window;

	private transient OriginConfig originConfig;

	private transient FilterConfig filter;

	private transient TrackingConfig trackingConfig;

	private transient NullConfig nullConfig;

	private transient SdkConfig sdk;

	private transient WindowConfig windowConfig;

	private transient BaseUrlConfig baseUrl;

	private transient VideoConfig videoConfig;

	void initialize() {
		if (this.rootConfig == null) {
			this.rootConfig = new ConfigSections();
		}

		this.session = new PrivacyFlags(this.rootConfig.session);
		this.placement = new PlacementConfig(this.rootConfig.placement);
		this.audio = new AudioConfig(this.rootConfig.audio);
		this.request = new RequestConfig(this.rootConfig.request);
		this.player = new DailyConfig(this.rootConfig.player);
		this.timing = new DurationConfig(this.rootConfig.timing);
		this.ad = new NoDelayConfig(this.rootConfig.ad);
		this.buffer = new AdSdkConfig(this.rootConfig.buffer);
		this.heartbeat = new MoatConfig(this.rootConfig.heartbeat);
		this.log = new BufferConfig(this.rootConfig.log);
		this.media = new LogLevelConfig(this.rootConfig.media);
		this.network = new HeartbeatConfig(this.rootConfig.network);
		this.origin = new AppUrlConfig(this.rootConfig.origin);
		this.proxy = new AdConfig(this.rootConfig.proxy);
		this.quota = new ModeConfig(this.rootConfig.quota);
		this.retry = new QuotaConfig(this.rootConfig.retry);
		this.schedule = new RetryConfig(this.rootConfig.schedule);
		this.tracking = new PlayerConfig(this.rootConfig.tracking);
		this.upload = new MaxBitrateConfig(this.rootConfig.upload);
		this.video = new NetworkBitrateConfig(this.rootConfig.video);
		this.duration2 = new DurationConfig2(this.rootConfig.duration2);
		this.window = new VastConfig(this.rootConfig.window);
		this.originConfig = new OriginConfig(this.rootConfig.originConfig);
		this.filter = new FilterConfig(this.rootConfig.filter);
		this.trackingConfig = new TrackingConfig(this.rootConfig.trackingConfig);
		this.nullConfig = new NullConfig(this.rootConfig.nullConfig);
		this.sdk = new SdkConfig(this.rootConfig.sdk);
		this.windowConfig = new WindowConfig(this.rootConfig.windowConfig);
		this.baseUrl = new BaseUrlConfig(this.rootConfig.baseUrl);
		this.videoConfig = new VideoConfig(this.rootConfig.videoConfig);

	}

	public PrivacyFlags getSession() {
		return this.session;
	}

	public PlacementConfig getPlacement() {
		return this.placement;
	}

	public AudioConfig getAudio() {
		return this.audio;
	}

	public RequestConfig getRequest() {
		return this.request;
	}

	public DailyConfig getPlayer() {
		return this.player;
	}

	public DurationConfig getTiming() {
		return this.timing;
	}

	public NoDelayConfig getAd() {
		return this.ad;
	}

	public AdSdkConfig getBuffer() {
		return this.buffer;
	}

	public MoatConfig getHeartbeat() {
		return this.heartbeat;
	}

	public BufferConfig getLog() {
		return this.log;
	}

	public LogLevelConfig getMedia() {
		return this.media;
	}

	public HeartbeatConfig getNetwork() {
		return this.network;
	}

	public AppUrlConfig getOrigin() {
		return this.origin;
	}

	public AdConfig getProxy() {
		return this.proxy;
	}

	public ModeConfig getQuota() {
		return this.quota;
	}

	public QuotaConfig getRetry() {
		return this.retry;
	}

	public RetryConfig getSchedule() {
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

	public DurationConfig2 getDuration2() {
		return this.duration2;
	}

	public OriginConfig getOriginConfig() {
		return this.originConfig;
	}

	public FilterConfig getFilter() {
		return this.filter;
	}

	public TrackingConfig getTrackingConfig() {
		return this.trackingConfig;
	}

	public NullConfig getNullConfig() {
		return this.nullConfig;
	}

	public SdkConfig getSdk() {
		return this.sdk;
	}

	public WindowConfig getWindowConfig() {
		return this.windowConfig;
	}

	public BaseUrlConfig getBaseUrl() {
		return this.baseUrl;
	}

	public VideoConfig getVideoConfig() {
		return this.videoConfig;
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
		return this.videoConfig != null ? this.videoConfig.equals(configSet.videoConfig) : configSet.videoConfig == null;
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
		return result;
	}
}
