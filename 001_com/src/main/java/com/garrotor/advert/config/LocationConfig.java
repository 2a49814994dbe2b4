package com.garrotor.advert.config;

/**
 * The "location_config" section: how often the location job (1001) runs and what it may do.
 * Delays are durations like intervals ("30 min"); each defaults to the one it refines, the script
 * delay to the interval (default 10 minutes). The "above threshold" delays apply while the
 * battery is above the wifi trigger's threshold, the "initial" ones while no SDK settings are
 * stored yet. The location sampler (LocationProxy) requests a location every interval in the
 * foreground and every "background_interval" (default the interval) in the background, samples
 * for "duration" (default 15 seconds) and uses the LocationManager sampler when
 * "force_alternative" is on.
 */
public class LocationConfig extends IntervalConfig {
	private long scriptDelay;
	private long scriptDelayAboveThreshold;
	private long initialScriptDelay;
	private long initialScriptDelayAboveThreshold;
	private boolean userActivityAllowed;
	private boolean trackingDisabled;
	private boolean permissionCheck;
	private boolean rejected;
	private int accuracyLimit;
	private long backgroundInterval;
	private long duration;
	private boolean forceAlternative;

	LocationConfig(String settings) {
		super(settings);
	}

	@Override
	void parse(String settings) {
		super.parse(settings);
		this.scriptDelay = JsonUtils.getDurationMillis(settings, "script_delay", getInterval());
		this.scriptDelayAboveThreshold = JsonUtils.getDurationMillis(settings, "script_delay_above_threshold", this.scriptDelay);
		this.initialScriptDelay = JsonUtils.getDurationMillis(settings, "initial_script_delay", this.scriptDelay);
		this.initialScriptDelayAboveThreshold = JsonUtils.getDurationMillis(settings, "initial_script_delay_above_threshold", this.initialScriptDelay);
		this.userActivityAllowed = JsonUtils.getBoolean(settings, "user_activity", true);
		this.trackingDisabled = JsonUtils.getBoolean(settings, "tracking_disabled", false);
		this.permissionCheck = JsonUtils.getBoolean(settings, "permission_check", false);
		this.rejected = JsonUtils.getBoolean(settings, "rejected", false);
		// A negative limit leaves the location precision to the app's resource.
		this.accuracyLimit = JsonUtils.parseIntOrDefault(JsonUtils.getString(settings, "accuracy_limit", false, null), -1);
		this.backgroundInterval = JsonUtils.getDurationMillis(settings, "background_interval", getInterval());
		this.duration = JsonUtils.getDurationMillis(settings, "duration", 15000L);
		this.forceAlternative = JsonUtils.getBoolean(settings, "force_alternative", false);
	}

	@Override
	long getDefaultInterval() {
		return 600000L;
	}

	public long getScriptDelay() {
		return this.scriptDelay;
	}

	public long getScriptDelayAboveThreshold() {
		return this.scriptDelayAboveThreshold;
	}

	public long getInitialScriptDelay() {
		return this.initialScriptDelay;
	}

	public long getInitialScriptDelayAboveThreshold() {
		return this.initialScriptDelayAboveThreshold;
	}

	public boolean isUserActivityAllowed() {
		return this.userActivityAllowed;
	}

	public boolean isTrackingDisabled() {
		return this.trackingDisabled;
	}

	public boolean requiresPermissionCheck() {
		return this.permissionCheck;
	}

	public boolean isRejected() {
		return this.rejected;
	}

	public int getAccuracyLimit() {
		return this.accuracyLimit;
	}

	public long getForegroundMs() {
		return getInterval();
	}

	public long getBackgroundMs() {
		return this.backgroundInterval;
	}

	public long getDurationMs() {
		return this.duration;
	}

	public boolean isForceAlternative() {
		return this.forceAlternative;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		LocationConfig that = (LocationConfig) o;

		if (this.scriptDelay != that.scriptDelay) return false;
		if (this.scriptDelayAboveThreshold != that.scriptDelayAboveThreshold) return false;
		if (this.initialScriptDelay != that.initialScriptDelay) return false;
		if (this.initialScriptDelayAboveThreshold != that.initialScriptDelayAboveThreshold) return false;
		if (this.userActivityAllowed != that.userActivityAllowed) return false;
		if (this.trackingDisabled != that.trackingDisabled) return false;
		if (this.permissionCheck != that.permissionCheck) return false;
		if (this.rejected != that.rejected) return false;
		if (this.backgroundInterval != that.backgroundInterval) return false;
		if (this.duration != that.duration) return false;
		if (this.forceAlternative != that.forceAlternative) return false;
		return this.accuracyLimit == that.accuracyLimit;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (int) (this.scriptDelay ^ (this.scriptDelay >>> 32));
		result = 31 * result + (int) (this.scriptDelayAboveThreshold ^ (this.scriptDelayAboveThreshold >>> 32));
		result = 31 * result + (int) (this.initialScriptDelay ^ (this.initialScriptDelay >>> 32));
		result = 31 * result + (int) (this.initialScriptDelayAboveThreshold ^ (this.initialScriptDelayAboveThreshold >>> 32));
		result = 31 * result + (this.userActivityAllowed ? 1 : 0);
		result = 31 * result + (this.trackingDisabled ? 1 : 0);
		result = 31 * result + (this.permissionCheck ? 1 : 0);
		result = 31 * result + (this.rejected ? 1 : 0);
		result = 31 * result + this.accuracyLimit;
		result = 31 * result + (int) (this.backgroundInterval ^ (this.backgroundInterval >>> 32));
		result = 31 * result + (int) (this.duration ^ (this.duration >>> 32));
		result = 31 * result + (this.forceAlternative ? 1 : 0);
		return result;
	}
}
