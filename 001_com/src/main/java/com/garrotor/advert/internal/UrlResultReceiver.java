package com.garrotor.advert.internal;

import android.content.BroadcastReceiver;

/**
 * A receiver that waits for a result broadcast on behalf of a request and keeps the request's URL
 * until then.
 */
abstract class UrlResultReceiver extends BroadcastReceiver {
    protected String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
