/*
 * Reads the url entry from the JSON source and turns it into a slash-terminated base URL. An
 * absent or empty value falls back to a built-in host whose scheme follows
 * AdUtils.isCleartextAllowed. A value without a scheme gets http, and http becomes https when
 * cleartext is not allowed.
 */
package com.garrotor.advert.config;

import android.text.TextUtils;

public class AppUrlConfig extends BaseConfig {
    private String url;

    AppUrlConfig(String source) {
        super(source);
    }

    @Override
    void parse(String json) {
        url = JsonUtils.getString(json, "url", false, null);

        if (TextUtils.isEmpty(url)) {
            url = com.garrotor.advert.internal.AdUtils.isCleartextAllowed()
                    ? "http://app.sdk.example/" : "https://app.sdk.example/";
        } else {
            // A bare host is given the http prefix first so the next check can still upgrade it.
            // For example, a bare host with cleartext barred ends up with the https scheme and
            // then gets a trailing slash.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                // normalize
                url = "http://" + url;
            }
            if (!com.garrotor.advert.internal.AdUtils.isCleartextAllowed() && !url.startsWith("https://")) {
                url = url.replace("http://", "https://");
            }
        }

        if (!url.endsWith("/")) {
            url += "/";
        }
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppUrlConfig that = (AppUrlConfig) o;

        return url != null ? url.equals(that.url) : that.url == null;

    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }
}
