package com.garrotor.advert.internal.browser;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers a URL to its handlers in the order they were added; the first that handles it wins.
 */
public class UrlOpener {

    private final List<OpenActions> handlers = new ArrayList<>();

    public void addHandler(OpenActions handler) {
        handlers.add(handler);
    }

    /**
     * @return true if a handler took the URL, false if none did
     */
    public boolean open(String url) {
        for (OpenActions handler : handlers) {
            if (handler.openInBrowser(url)) {
                return true;
            }
        }
        return false;
    }
}
