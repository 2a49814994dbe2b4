/*
 * Parses the supplementary data collection settings: delivery timing and limits, compression,
 * scheduler switches, and eleven value sections that each take the include and exclude lists.
 * Parsing runs from the BaseConfig constructor. This parse first calls FilteredConfig.parse, which
 * through parseFilters fills include and exclude and normalizes them. Only then does it compute
 * enabled, build the sections, and clear enabled when no section is enabled. getSection hands out
 * a section by class, and isActive combines the parsed enabled flag with a US territory check made
 * at call time.
 */
package com.garrotor.advert.config;

import android.app.AlarmManager;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.garrotor.advert.VerveAdSDK;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SuppDataConfig extends FilteredConfig {
    /**
     * Endpoint used when the JSON has none; it goes through the same normalizeUrl and
     * trailing-slash steps as a configured value.
     */
    static String DEFAULT_ENDPOINT = "https://adsdk.sdkvendor.example/";

    private String endpoint;
    private long deliveryInterval;
    private long deliveryRetryInterval;
    private int maxAttempts;
    private long maxPayloadSize;
    private long backgroundDelay;
    /**
     * Only 0 or 1 is ever assigned: 0 when compression is none, 1 otherwise.
     */
    @IntRange(from = 0, to = 1)
    private int compressionMode;
    private boolean proxyData;

    private boolean enabled;
    private boolean alarmManagerEnabled;
    private boolean jobSchedulerEnabled;

    /**
     * The section fields are rebuilt on every parse. transient keeps them out of Java
     * serialization, yet equals and hashCode still include them.
     */
    public transient BatteryValues battery;
    public transient LocationValues location;
    public transient HeadingValues heading;
    public transient SettingsFlags settings;
    public transient DeviceValues device;
    public transient DemographicsValues demographics;
    public transient ProcessesValues processes;
    public transient SessionsValues sessions;
    public transient ApplicationDetailsValues applicationDetails;
    public transient IntegrationDetailsValues integrationDetails;
    public transient NetworkStatisticsValues networkStatistics;

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public SuppDataConfig(String json) {
        super(json);
    }

    @Override
    void parseFilters(String json) {
        // Absent entries default to empty arrays, and FilteredConfig then stores any empty list as
        // null.
        include = JsonUtils.getStringList(json, "include", false, new String[0]);
        exclude = JsonUtils.getStringList(json, "exclude", false, new String[0]);
    }

    @Override
    void parse(String json) {
        super.parse(json);
        // The default depends on the device: enabled is assumed only when every device country
        // code is a US territory code. An exclude list naming all forces false whatever the JSON
        // says.
        enabled = JsonUtils.getBoolean(json, "enabled", isUsTerritoryOnly()) && !excludeAll;
        endpoint = com.garrotor.advert.internal.AdUtils.normalizeUrl(JsonUtils.getString(json, "endpoint", false, DEFAULT_ENDPOINT));
        //normalize endpoint
        if (endpoint != null && endpoint.charAt(endpoint.length() - 1) != '/') {
            endpoint += '/';
        }
        // The defaults are six and two hours, that is 21,600,000 and 7,200,000 ms, since
        // AlarmManager.INTERVAL_HOUR is 3,600,000 ms.
        deliveryInterval = JsonUtils.getDurationMillis(json, "delivery_interval", AlarmManager.INTERVAL_HOUR * 6);
        deliveryRetryInterval = JsonUtils.getDurationMillis(json, "delivery_retry_interval", AlarmManager.INTERVAL_HOUR * 2);
        String maxAttemptsStr = JsonUtils.getString(json, "max_attempts", false, null);
        // The sign is dropped, so a configured -3 becomes 3; 25 is the fallback passed to
        // parseIntOrDefault.
        maxAttempts = Math.abs(JsonUtils.parseIntOrDefault(maxAttemptsStr, 25));
        maxPayloadSize = JsonUtils.getDuration(json, "max_payload_size", 1000000, 1000);
        backgroundDelay = JsonUtils.getDurationMillis(json, "background_delay", 30000);
        String compression = JsonUtils.getString(json, "compression", false, null);
        // Only the exact lowercase string none turns compression off. An absent entry, None, or
        // any other value selects mode 1.
        if ("none".equals(compression)) {
            compressionMode = 0;
        } else {
            compressionMode = 1;
        }
        proxyData = JsonUtils.getBoolean(json, "proxy_data", false);

        // Both scheduler switches default to true and are read independently of enabled.
        alarmManagerEnabled = JsonUtils.getBoolean(json, "alarm_manager", true);
        jobSchedulerEnabled = JsonUtils.getBoolean(json, "job_scheduler", true);

        // When disabled, each section is built with its no-argument constructor and so ignores
        // include and exclude. When enabled, it receives the normalized lists, which may be null.
        battery = (enabled ? new BatteryValues(include, exclude) : new BatteryValues());
        location = (enabled ? new LocationValues(include, exclude) : new LocationValues());
        heading = (enabled ? new HeadingValues(include, exclude) : new HeadingValues());
        settings = (enabled ? new SettingsFlags(include, exclude) : new SettingsFlags());
        device = (enabled ? new DeviceValues(include, exclude) : new DeviceValues());
        demographics = (enabled ? new DemographicsValues(include, exclude) : new DemographicsValues());
        processes = (enabled ? new ProcessesValues(include, exclude) : new ProcessesValues());
        sessions = (enabled ? new SessionsValues(include, exclude) : new SessionsValues());
        applicationDetails = (enabled ? new ApplicationDetailsValues(include, exclude) : new ApplicationDetailsValues());
        integrationDetails = (enabled ? new IntegrationDetailsValues(include, exclude) : new IntegrationDetailsValues());
        networkStatistics = (enabled ? new NetworkStatisticsValues(include, exclude) : new NetworkStatisticsValues());

        // Clears enabled when none of the eleven sections reports itself enabled. So enabled ends
        // true only if the JSON value or device default allowed it, no exclude all was given, and
        // at least one section is enabled.
        if (!battery.isEnabled() && !location.isEnabled() && !heading.isEnabled() && !settings.isEnabled() && !device.isEnabled() && !demographics.isEnabled()
                && !processes.isEnabled() && !sessions.isEnabled() && !applicationDetails.isEnabled() && !integrationDetails.isEnabled() && !networkStatistics.isEnabled()) {
            enabled =false;
        }
    }

    @VisibleForTesting
    String[] getUsTerritoryCodes() {
        // alpha-2, alpha-3 and numeric codes of the US and its territories
        return new String[]{
                "US",       "USA",      "840",
                "VI",       "VIR",      "850",
                "PR",       "PRI",      "630",
                "UM",       "UMI",      "581",
                "AS",       "ASM",      "016",
                "GU",       "GUM",      "316",
                "MP",       "MNP",      "580"
        };
    }

    /**
     * @return true if all country codes of the device are US territory codes
     */
    private boolean isUsTerritoryOnly() {
        // If the device country list is empty, the loop never runs and the result is true.
        List<String> mccList = com.garrotor.advert.internal.AdUtils.getDeviceCountries();
        List<String> usMccList = Arrays.asList(getUsTerritoryCodes());

        boolean usTerritoryOnly = true;
        for (String item : mccList) {
            // Codes are upper-cased with Locale.US before lookup, so pr matches PR. The first code
            // not in the list ends the scan with false.
            if (!usMccList.contains(item.toUpperCase(Locale.US))) {
                usTerritoryOnly = false;
                break;
            }
        }

        return usTerritoryOnly;
    }

    @SuppressWarnings("unchecked")
    public <T extends ValueSection> T getSection(@NonNull Class<?> section) {
        if (section.isInstance(battery)) {
            return (T) battery;
        } else if (section.isInstance(location)) {
            return (T) location;
        } else if (section.isInstance(heading)) {
            return (T) heading;
        } else if (section.isInstance(settings)) {
            return (T) settings;
        } else if (section.isInstance(device)) {
            return (T) device;
        } else if (section.isInstance(demographics)) {
            return (T) demographics;
        } else if (section.isInstance(processes)) {
            return (T) processes;
        } else if (section.isInstance(sessions)) {
            return (T) sessions;
        } else if (section.isInstance(applicationDetails)) {
            return (T) applicationDetails;
        } else if (section.isInstance(integrationDetails)) {
            return (T) integrationDetails;
        } else if (section.isInstance(networkStatistics)) {
            return (T) networkStatistics;
        }
        return null;
    }

    public boolean isActive(boolean locationLimitedSdkMode) {
        // This territory check uses the SDK context at call time, separately from the device
        // country check made during parse.
        final boolean isUsTerritory = com.garrotor.advert.internal.AdUtils.isUsTerritory(VerveAdSDK.getContext());
        // Active requires enabled plus either a non-US territory or location-limited mode. For
        // example, enabled with a US territory and locationLimitedSdkMode false gives false; the
        // same with true gives true.
        return enabled && (!isUsTerritory || locationLimitedSdkMode);
    }

    public String getEndpoint() {
        return endpoint;
    }

    public long getDeliveryInterval() {
        return deliveryInterval;
    }

    public long getDeliveryRetryInterval() {
        return deliveryRetryInterval;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public long getMaxPayloadSize() {
        return maxPayloadSize;
    }

    public long getBackgroundDelay() {
        return backgroundDelay;
    }

    public int getCompressionMode() {
        return compressionMode;
    }

    public boolean isProxyData() {
        return proxyData;
    }

    public boolean isAlarmManagerEnabled() {
        return alarmManagerEnabled;
    }

    public boolean isJobSchedulerEnabled() {
        return jobSchedulerEnabled;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // super.equals compares include, exclude, excludeAll and whatever SettingsBase compares,
        // before the fields parsed here.
        if (!super.equals(o)) return false;

        SuppDataConfig that = (SuppDataConfig) o;

        // Every field parse sets is compared, including enabled after its final adjustment, and
        // all eleven sections through their own equals.
        if (deliveryInterval != that.deliveryInterval) return false;
        if (deliveryRetryInterval != that.deliveryRetryInterval) return false;
        if (maxAttempts != that.maxAttempts) return false;
        if (maxPayloadSize != that.maxPayloadSize) return false;
        if (backgroundDelay != that.backgroundDelay) return false;
        if (compressionMode != that.compressionMode) return false;
        if (proxyData != that.proxyData) return false;
        if (enabled != that.enabled) return false;
        if (alarmManagerEnabled != that.alarmManagerEnabled) return false;
        if (jobSchedulerEnabled != that.jobSchedulerEnabled) return false;
        if (endpoint != null ? !endpoint.equals(that.endpoint) : that.endpoint != null) return false;
        if (battery != null ? !battery.equals(that.battery) : that.battery != null) return false;
        if (location != null ? !location.equals(that.location) : that.location != null) return false;
        if (heading != null ? !heading.equals(that.heading) : that.heading != null) return false;
        if (settings != null ? !settings.equals(that.settings) : that.settings != null) return false;
        if (device != null ? !device.equals(that.device) : that.device != null) return false;
        if (demographics != null ? !demographics.equals(that.demographics) : that.demographics != null) return false;
        if (processes != null ? !processes.equals(that.processes) : that.processes != null) return false;
        if (sessions != null ? !sessions.equals(that.sessions) : that.sessions != null)
            return false;
        if (applicationDetails != null ? !applicationDetails.equals(that.applicationDetails) : that.applicationDetails != null) return false;
        if (integrationDetails != null ? !integrationDetails.equals(that.integrationDetails) : that.integrationDetails != null) return false;
        return networkStatistics != null ? networkStatistics.equals(that.networkStatistics) : that.networkStatistics == null;

    }

    @Override
    public int hashCode() {
        // Starts from the FilteredConfig hash and folds in the same fields equals compares, with
        // each long folded by the high-low xor, so equal configs hash alike.
        int result = super.hashCode();
        result = 31 * result + (endpoint != null ? endpoint.hashCode() : 0);
        result = 31 * result + (int) (deliveryInterval ^ (deliveryInterval >>> 32));
        result = 31 * result + (int) (deliveryRetryInterval ^ (deliveryRetryInterval >>> 32));
        result = 31 * result + maxAttempts;
        result = 31 * result + (int) (maxPayloadSize ^ (maxPayloadSize >>> 32));
        result = 31 * result + (int) (backgroundDelay ^ (backgroundDelay >>> 32));
        result = 31 * result + compressionMode;
        result = 31 * result + (proxyData ? 1 : 0);
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (alarmManagerEnabled ? 1 : 0);
        result = 31 * result + (jobSchedulerEnabled ? 1 : 0);
        result = 31 * result + (battery != null ? battery.hashCode() : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (heading != null ? heading.hashCode() : 0);
        result = 31 * result + (settings != null ? settings.hashCode() : 0);
        result = 31 * result + (device != null ? device.hashCode() : 0);
        result = 31 * result + (demographics != null ? demographics.hashCode() : 0);
        result = 31 * result + (processes != null ? processes.hashCode() : 0);
        result = 31 * result + (sessions != null ? sessions.hashCode() : 0);
        result = 31 * result + (applicationDetails != null ? applicationDetails.hashCode() : 0);
        result = 31 * result + (integrationDetails != null ? integrationDetails.hashCode() : 0);
        result = 31 * result + (networkStatistics != null ? networkStatistics.hashCode() : 0);
        return result;
    }
}
