/*
 * Parses the supplemental-data configuration string into an include list, an exclude list, a
 * delivery endpoint and a delivery interval, then builds one collect config per data source from
 * the two lists. parse runs from the AbstractConfig constructor. parseIncludeExclude first uses
 * removeParam to cut out the endpoint and delivery_interval entries so that the include and
 * exclude lists can run to the end of the string. Endpoint and interval are read separately
 * through ConfigParser.
 */
package com.garrotor.advert.configuration;

import android.app.AlarmManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * A wrapper for include, exclude and endpoint params to be used by supplement data API and other classes
 */
public class SupplementalDataConfig extends AbstractConfig {
    private static final String DEFAULT_ENDPOINT = "https://adsdk.vrvm.com/";
    static final String ENDPOINT_KEY = "endpoint";
    static final String DELIVERY_INTERVAL_KEY = "delivery_interval";

    public static final String SUPP_DATA_CONFIG = "supp_data_config";
    private static final String INCLUDE_KEY = "include";
    private static final String EXCLUDE_KEY = "exclude";

    /**
     * Transient, so serialization skips these; they are rebuilt from the config string each time
     * parse runs.
     */
    public transient CollectBatteryConfig batteryConfig;
    public transient CollectLocationConfig locationConfig;
    public transient CollectHeadingConfig headingConfig;
    public transient CollectSettingsConfig settingsConfig;
    public transient CollectDeviceConfig deviceConfig;
    public transient CollectProcessesConfig processesConfig;
    public transient CollectGimbalConfig gimbalConfig;

    /**
     * These fields must stay without initializers. parse runs inside the superclass constructor,
     * before subclass field initializers, so an initializer would overwrite what parse stored.
     */
    private String includeStr;
    private String excludeStr;
    private String endpoint;
    private long deliveryIntervalMs;

    SupplementalDataConfig(String configStr) {
        super(configStr);
    }

    @Override
    void parse(String s) {
        parseIncludeExclude(s);

        List<String> includes = null;
        // Stays null rather than an empty list when no include values were given, and the same
        // list instance is handed to every collect config below.
        if (!TextUtils.isEmpty(includeStr)) {
            includes = Arrays.asList(includeStr.split("\\s*,\\s*"));
        }

        List<String> excludes = null;
        if (!TextUtils.isEmpty(excludeStr)) {
            excludes = Arrays.asList(excludeStr.split("\\s*,\\s*"));
        }

        // The key lookup ignores case. Without a value the default endpoint is used; otherwise a
        // trailing slash is ensured, so "a/b" becomes "a/b/".
        endpoint = ConfigParser.findParam(s, ENDPOINT_KEY, false, true);
        if (TextUtils.isEmpty(endpoint)) {
            endpoint = DEFAULT_ENDPOINT;
        } else if (endpoint.charAt(endpoint.length() - 1) != '/') {
            endpoint = endpoint + "/";
        }

        // The default is AlarmManager.INTERVAL_HOUR * 6, which is six hours or 21,600,000 ms, and
        // a value without a unit is read as minutes.
        deliveryIntervalMs = ConfigParser.getDurationMs(
                s,
                DELIVERY_INTERVAL_KEY,
                AlarmManager.INTERVAL_HOUR * 6
        );

        batteryConfig = new CollectBatteryConfig(includes, excludes);
        locationConfig = new CollectLocationConfig(includes, excludes);
        headingConfig = new CollectHeadingConfig(includes, excludes);
        settingsConfig = new CollectSettingsConfig(includes, excludes);
        deviceConfig = new CollectDeviceConfig(includes, excludes);
        processesConfig = new CollectProcessesConfig(includes, excludes);
        gimbalConfig = new CollectGimbalConfig(includes, excludes);
    }

    @Override
    protected String getName() {
        return SUPP_DATA_CONFIG;
    }

    public String getIncludeStr() {
        return includeStr;
    }

    public String getExcludeStr() {
        return excludeStr;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public long getDeliveryIntervalMs() {
        return deliveryIntervalMs;
    }

    /**
     * Parse supplement_config for include and exclude params. Remove any whitespace and remove other params (endpoint, delivery interval)
     *
     * @param s - supplement_config string
     */
    private void parseIncludeExclude(String s) {
        includeStr = null;
        excludeStr = null;
        if (!TextUtils.isEmpty(s)) {
            //remove whitespace, endpoint, and interval
            String config = removeParam(s.replace(" ", ""), ENDPOINT_KEY);
            config = removeParam(config, DELIVERY_INTERVAL_KEY);

            // Each list runs from its key to the other key or to the end, which is why endpoint
            // and delivery_interval were removed first; otherwise their entries would end up
            // inside a list.
            int includePos = config.indexOf(INCLUDE_KEY + "=");
            int excludePos = config.indexOf(EXCLUDE_KEY + "=");

            int includeLength = (INCLUDE_KEY + "=").length();
            int excludeLength = (EXCLUDE_KEY + "=").length();
            // Example: "include = battery, location, exclude = device" loses its spaces. This
            // gives includeStr "battery,location," and excludeStr "device", and the trailing comma
            // on includeStr is cut below.
            if (includePos > -1 && excludePos > -1) {
                if (includePos > excludePos) {
                    includeStr = config.substring(includePos + includeLength);
                    excludeStr = config.substring(excludePos + excludeLength, includePos);
                } else {
                    includeStr = config.substring(includePos + includeLength, excludePos);
                    excludeStr = config.substring(excludePos + excludeLength);
                }
            } else if (includePos > -1) {
                includeStr = config.substring(includePos + (INCLUDE_KEY + "=").length());
            } else if (excludePos > -1) {
                excludeStr = config.substring(excludePos + (EXCLUDE_KEY + "=").length());
            }

            // A single trailing comma, left when this list stopped at the other key, is cut off.
            if (!TextUtils.isEmpty(includeStr)) {
                int length = includeStr.length();
                if (includeStr.charAt(length - 1) == ',') {
                    includeStr = includeStr.substring(0, includeStr.length() - 1);
                }
            }

            if (!TextUtils.isEmpty(excludeStr)) {
                int length = excludeStr.length();
                if (excludeStr.charAt(length - 1) == ',') {
                    excludeStr = excludeStr.substring(0, excludeStr.length() - 1);
                }
            }
        }
    }

    /**
     * Removes "key=value" up to and including the next comma, or everything from the key onward
     * when no comma follows. "include=a,endpoint=x,exclude=b" gives "include=a,exclude=b", and
     * "include=a,endpoint=x" gives "include=a," and then "include=a". Matching is a case-sensitive
     * substring search, and only the first occurrence is removed.
     */
    String removeParam(String s, String key) {
        int index = s.indexOf(key + "=");
        if (index > -1) {
            int endIndex = s.indexOf(",", index);
            if (endIndex > -1) {
                String head = "";
                if (index > 0) {
                    head = s.substring(0, index);
                }
                s = head + s.substring(endIndex + 1);
            } else {
                s = s.substring(0, index);
            }
            if (!TextUtils.isEmpty(s) && s.charAt(s.length() - 1) == ',') {
                s = s.substring(0, s.length() - 1);
            }
        }

        return s;
    }
}
