/*
 * Reads one JSON settings string into the options for reporting app details: include and exclude
 * lists, an endpoint, a compression mode, a proxy flag and extra SDK names. parse lets the parent
 * parse first, then sets the endpoint and builds the filter. It switches the config off when
 * excludeAll is set, when no endpoint is configured, or when the resulting filter is not enabled.
 * The filter depends on enabled and on the include and exclude lists, so it is built last. equals
 * and hashCode cover every parsed field plus the filter.
 */
package com.garrotor.advert.config;

import androidx.annotation.IntRange;

import com.garrotor.advert.internal.AdUtils;

import java.util.List;

public class AnalyticsAppDetailsConfig extends FilteredConfig {

	private boolean enabled;

	private String endpointUrl;

	private List<String> additionalSdks;

	/**
	 * 0 means no compression; 1 is used for any other value, including a missing key.
	 */
	@IntRange(from = 0L, to = 1L)
	private int compression;

	private boolean proxyData;

	/**
	 * Transient, so Java serialization skips it, yet equals and hashCode still compare it.
	 */
	public transient AppDetailsValues filter;

	AnalyticsAppDetailsConfig(String settings) {
		super(settings);
	}

	@Override
	void parseFilters(String settings) {
		this.include = JsonUtils.getStringList(settings, "include", false, new String[0]);
		this.exclude = JsonUtils.getStringList(settings, "exclude", false, new String[0]);
	}

	@Override
	void parse(String settings) {
		super.parse(settings);

		this.enabled = JsonUtils.getBoolean(settings, "enabled", true) && !this.excludeAll;
		this.endpointUrl = AdUtils.nonEmptyUrlOr(JsonUtils.getString(settings, "endpoint", false, "N/A"), "N/A");
		if (!"N/A".equals(this.endpointUrl)) {
			if (this.endpointUrl.charAt(this.endpointUrl.length() - 1) != '/') {
				this.endpointUrl += "/";
			}
		}
		// Checks the final value again: an "N/A" endpoint turns the config off even when the
		// "enabled" key was true.
		if ("N/A".equals(AdUtils.nonEmptyUrlOr(this.endpointUrl, "N/A"))) {
			this.enabled = false;
		}

		String compression = JsonUtils.getString(settings, "compression", false, null);
		if ("none".equals(compression)) {
			this.compression = 0;
		} else {
			this.compression = 1;
		}

		this.proxyData = JsonUtils.getBoolean(settings, "proxy_data", false);
		this.additionalSdks = JsonUtils.getStringList(settings, "additional_sdks", false, new String[0]);

		// A disabled config gets an empty filter. A filter that reports itself disabled also
		// forces enabled to false, so isEnabled stays in step with the filter.
		this.filter = this.enabled ? new AppDetailsValues(this.include, this.exclude) : new AppDetailsValues();
		if (!this.filter.isEnabled()) {
			this.enabled = false;
		}
	}

	/**
	 * Returns the endpoint URL, which is "N/A" when none was configured.
	 */
	public String normalizeFilters() {
		return this.endpointUrl;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public List<String> getAdditionalSdks() {
		return this.additionalSdks;
	}

	public int getCompression() {
		return this.compression;
	}

	public boolean isProxyData() {
		return this.proxyData;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		AnalyticsAppDetailsConfig sdkConfig = (AnalyticsAppDetailsConfig)o;

		if (this.enabled != sdkConfig.enabled) { return false; }
		if (this.compression != sdkConfig.compression) { return false; }
		if (this.proxyData != sdkConfig.proxyData) { return false; }
		if (this.endpointUrl != null ? !this.endpointUrl.equals(sdkConfig.endpointUrl) : sdkConfig.endpointUrl !=
				null) {
			return false;
		}
		if (this.additionalSdks != null ? !this.additionalSdks.equals(sdkConfig.additionalSdks) : sdkConfig
				.additionalSdks != null) {
			return false;
		}
		return this.filter != null ? this.filter.equals(sdkConfig.filter) : sdkConfig.filter == null;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (this.endpointUrl != null ? this.endpointUrl.hashCode() : 0);
		result = 31 * result + (this.enabled ? 1 : 0);
		result = 31 * result + (this.additionalSdks != null ? this.additionalSdks.hashCode() : 0);
		result = 31 * result + this.compression;
		result = 31 * result + (this.proxyData ? 1 : 0);
		result = 31 * result + (this.filter != null ? this.filter.hashCode() : 0);
		return result;
	}
}
