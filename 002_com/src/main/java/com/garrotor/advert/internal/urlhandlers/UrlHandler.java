/*
 * Base for handlers that report through handleUrl's boolean whether they claimed a URL, and
 * through an optional listener that they acted on it.
 */
package com.garrotor.advert.internal.urlhandlers;

public abstract class UrlHandler {

    protected Listener listener;

    public UrlHandler(Listener listener) {
        this.listener = listener;
    }

    public abstract boolean handleUrl(String url);

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * With no listener set, triggers are silently dropped.
     */
    protected void notifyListener() {
        if (listener != null) {
            listener.onTriggered();
        }
    }

    public interface Listener {

        public void onTriggered();

    }

}
