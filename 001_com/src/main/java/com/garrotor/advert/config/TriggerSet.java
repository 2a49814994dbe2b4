package com.garrotor.advert.config;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The data triggers of "supp_data_config", read from its "triggers" object: one TriggerConfig
 * per trigger, and the silence delays of the visit-on-silence job (2009), "silence_delay"
 * (default 0) and "extended_silence_delay" (used once a silence was counted; default the
 * silence delay).
 */
public class TriggerSet extends BaseConfig {
	public transient TriggerConfig wifi;
	public transient TriggerConfig cellular;
	public transient TriggerConfig geofenceLinger;
	public transient TriggerConfig geofencePoint;
	public transient TriggerConfig geofenceSimple;
	public transient TriggerConfig bluetooth;
	public transient TriggerConfig geofenceExit;
	public transient TriggerConfig screenOn;
	public transient TriggerConfig visitOnExit;
	public transient TriggerConfig visitOnSilence;

	private long silenceDelay;
	private long extendedSilenceDelay;

	TriggerSet(String settings) {
		super(settings);
	}

	@Override
	void parse(String settings) {
		String triggers = getObject(settings, "triggers");
		this.wifi = new TriggerConfig(getObject(triggers, "wifi"));
		this.cellular = new TriggerConfig(getObject(triggers, "cellular"));
		this.geofenceLinger = new TriggerConfig(getObject(triggers, "geofence_linger"));
		this.geofencePoint = new TriggerConfig(getObject(triggers, "geofence_point"));
		this.geofenceSimple = new TriggerConfig(getObject(triggers, "geofence_simple"));
		this.bluetooth = new TriggerConfig(getObject(triggers, "bluetooth"));
		this.geofenceExit = new TriggerConfig(getObject(triggers, "geofence_exit"));
		this.screenOn = new TriggerConfig(getObject(triggers, "screen_on"));
		this.visitOnExit = new TriggerConfig(getObject(triggers, "visit_on_exit"));
		this.visitOnSilence = new TriggerConfig(getObject(triggers, "visit_on_silence"));
		this.silenceDelay = JsonUtils.getDurationMillis(triggers, "silence_delay", 0L);
		this.extendedSilenceDelay = JsonUtils.getDurationMillis(triggers, "extended_silence_delay", this.silenceDelay);
	}

	/**
	 * @return the JSON text of the named object, "" when absent
	 */
	@NonNull
	private static String getObject(String json, @NonNull String name) {
		JSONObject parent = JsonUtils.parseJson(json);
		JSONObject child = parent != null ? parent.optJSONObject(name) : null;
		return child != null ? child.toString() : "";
	}

	public long getSilenceDelay() {
		return this.silenceDelay;
	}

	public long getExtendedSilenceDelay() {
		return this.extendedSilenceDelay;
	}

	/**
	 * The settings of the visit-on-silence trigger.
	 */
	public TriggerConfig getSilenceSettings() {
		return this.visitOnSilence;
	}

	public boolean isVisitOnSilenceReady(TriggerConfig silenceSettings) {
		return silenceSettings.isEnabled() && this.silenceDelay > 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TriggerSet that = (TriggerSet) o;

		if (this.silenceDelay != that.silenceDelay) return false;
		if (this.extendedSilenceDelay != that.extendedSilenceDelay) return false;
		if (!this.wifi.equals(that.wifi)) return false;
		if (!this.cellular.equals(that.cellular)) return false;
		if (!this.geofenceLinger.equals(that.geofenceLinger)) return false;
		if (!this.geofencePoint.equals(that.geofencePoint)) return false;
		if (!this.geofenceSimple.equals(that.geofenceSimple)) return false;
		if (!this.bluetooth.equals(that.bluetooth)) return false;
		if (!this.geofenceExit.equals(that.geofenceExit)) return false;
		if (!this.screenOn.equals(that.screenOn)) return false;
		if (!this.visitOnExit.equals(that.visitOnExit)) return false;
		return this.visitOnSilence.equals(that.visitOnSilence);
	}

	@Override
	public int hashCode() {
		int result = (int) (this.silenceDelay ^ (this.silenceDelay >>> 32));
		result = 31 * result + (int) (this.extendedSilenceDelay ^ (this.extendedSilenceDelay >>> 32));
		result = 31 * result + this.wifi.hashCode();
		result = 31 * result + this.cellular.hashCode();
		result = 31 * result + this.geofenceLinger.hashCode();
		result = 31 * result + this.geofencePoint.hashCode();
		result = 31 * result + this.geofenceSimple.hashCode();
		result = 31 * result + this.bluetooth.hashCode();
		result = 31 * result + this.geofenceExit.hashCode();
		result = 31 * result + this.screenOn.hashCode();
		result = 31 * result + this.visitOnExit.hashCode();
		result = 31 * result + this.visitOnSilence.hashCode();
		return result;
	}
}
