/*
 * Keeps handlers in registration order and offers each URL to them in turn until one claims it.
 */
package com.garrotor.advert.internal.urlhandlers;

import java.util.ArrayList;
import java.util.List;

public class UrlHandlerRegistry {

    private List<UrlHandler> handlers;

    public UrlHandlerRegistry() {
        handlers = new ArrayList<UrlHandler>();
    }

    public void register(UrlHandler handler) {
        this.handlers.add(handler);
    }

    /**
     * An earlier handler shadows later ones that accept the same URL; false means none claimed it,
     * including when nothing is registered.
     */
    public boolean dispatch(String url) {
        for (UrlHandler handler : handlers) {
            if (handler.handleUrl(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as register.
     */
    public void addUrlOpener(UrlHandler handler) {
        register(handler);
    }

    public boolean handleUrl(String url) {
        return dispatch(url);
    }
}
