package com.garrotor.advert.adattribution;

import android.os.Binder;

/**
 * The debug binding to {@link VerveSupportService}: runs the attribution query or the event
 * dispatch at once.
 */
public class VerveSupportServiceBinder extends Binder {

    private final VerveSupportService service;

    VerveSupportServiceBinder(VerveSupportService service) {
        this.service = service;
    }

    public void queryAgain() {
        service.pauseHandler();
    }

    public void dispatchEvents() {
        service.resumeHandler();
    }
}
