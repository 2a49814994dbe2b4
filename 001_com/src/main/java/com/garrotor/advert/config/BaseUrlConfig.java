/*
 * Reads the display and video ad base urls from a settings string, adds a scheme to each when it
 * has none, and swaps any url that AdUtils.nonEmptyUrlOr rejects for a built-in default, logging a
 * warning. The two urls are the whole state: getUrl and getVideoUrl expose them, and equals and
 * hashCode compare them.
 */
package com.garrotor.advert.config;

import androidx.annotation.NonNull;

import com.garrotor.advert.VerveLog;
import com.garrotor.advert.internal.AdUtils;

public class BaseUrlConfig extends BaseConfig {

	private String displayUrl;

	private String videoUrl;

	BaseUrlConfig(String settings) {
		super(settings);
	}

	@Override
	void parse(String settings) {
		this.displayUrl = JsonUtils.getString(settings, "display_base_url", false, "ads.example/banner");
		this.displayUrl = normalizeUrl(this.displayUrl);
		if (AdUtils.nonEmptyUrlOr(this.displayUrl, (String)null) == null) {

			// The warning shows the url after normalization, not the raw configured text.
			VerveLog.warn(String.format("The configured display ads base url: '%1$s' is not valid, using the default url.", this.displayUrl));

			this.displayUrl = "ads.example/banner";
			// The default goes through the same normalization, so its scheme also follows the
			// cleartext setting.
			this.displayUrl = normalizeUrl(this.displayUrl);
		}

		this.videoUrl = JsonUtils.getString(settings, "video_base_url", false, "ads.example/vast");
		this.videoUrl = normalizeUrl(this.videoUrl);
		if (AdUtils.nonEmptyUrlOr(this.videoUrl, (String)null) == null) {

			VerveLog.warn(String.format("The configured video ads base url: '%1$s' is not valid, using the default url.", this.videoUrl));

			this.videoUrl = "ads.example/vast";
			this.videoUrl = normalizeUrl(this.videoUrl);
		}
	}

	@NonNull
	private String normalizeUrl(@NonNull String url) {
		boolean useHttp = AdUtils.isCleartextAllowed();
		if (!(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
			url = (useHttp ? "http://" : "https://") + url;
		}
		return url;
	}

	public String getUrl() {
		return this.displayUrl;
	}

	public String getVideoUrl() {
		return this.videoUrl;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BaseUrlConfig that = (BaseUrlConfig)o;

		if (this.displayUrl != null ? !this.displayUrl.equals(that.displayUrl) : that.displayUrl != null) { return false; }
		return this.videoUrl != null ? this.videoUrl.equals(that.videoUrl) : that.videoUrl == null;
	}

	@Override
	public int hashCode() {
		int result = this.displayUrl != null ? this.displayUrl.hashCode() : 0;
		result = 31 * result + (this.videoUrl != null ? this.videoUrl.hashCode() : 0);
		return result;
	}
}
