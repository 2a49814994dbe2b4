package com.garrotor.advert.adattribution;

import android.os.Binder;

import com.garrotor.advert.config.ConfigSet;

/**
 * The SDK's in-process binding to {@link VerveSupportService}: passes the app's foreground state,
 * the partner keyword, the diagnostics endpoint and a configuration on to the service.
 */
public class AppStateBinder extends Binder {

    private final VerveSupportService service;

    AppStateBinder(VerveSupportService service) {
        this.service = service;
    }

    public void setAppInBackground(boolean inBackground) {
        service.setAppInBackground(inBackground);
    }

    public void setPartnerKeyword(String partnerKeyword) {
        service.setPartnerKeyword(partnerKeyword);
    }

    public String getSessionId() {
        return service.getSessionId();
    }

    public void setDiagnosticConfigEndpoint(String endpoint) {
        service.setDiagnosticsEndpoint(endpoint);
    }

    public void setConfiguration(ConfigSet configuration) {
        service.onConfigurationAvailable(configuration);
    }
}
