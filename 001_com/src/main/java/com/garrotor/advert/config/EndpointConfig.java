/*
 * Base for settings that carry an on/off flag and an endpoint string read from JSON, with both
 * defaults supplied by the subclass. The literal N/A, in any letter case, yields a null endpoint.
 */
package com.garrotor.advert.config;

import androidx.annotation.Nullable;

abstract class EndpointConfig extends BaseConfig {

    private boolean enabled;
    private String endpoint;

    /**
     * Both default methods are called from parse while the base constructor runs, so overrides
     * must not read subclass instance fields, which are not yet initialized then.
     */
    protected abstract boolean isEnabledByDefault();

    protected abstract String getDefaultEndpoint();

    EndpointConfig(String source) {
        super(source);
    }

    @Override
    void parse(String json) {
        enabled = JsonUtils.getBoolean(json, "enabled", isEnabledByDefault());
        endpoint = JsonUtils.getString(json, "endpoint", false, getDefaultEndpoint());
        //special value meaning no endpoint available
        if("N/A".equalsIgnoreCase(endpoint)) {
            endpoint = null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Nullable
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EndpointConfig that = (EndpointConfig) o;

        if (enabled != that.enabled) return false;
        return endpoint != null ? endpoint.equals(that.endpoint) : that.endpoint == null;

    }

    @Override
    public int hashCode() {
        int result = (enabled ? 1 : 0);
        result = 31 * result + (endpoint != null ? endpoint.hashCode() : 0);
        return result;
    }
}
