package com.garrotor.advert.internal.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens app store links ("market:" URLs and Play Store web pages) in the store app.
 */
public class StoreHandler extends IntentUrlHandler {

    public StoreHandler(Context context, OpenCallback listener) {
        super(context, listener);
    }

    @Override
    Intent buildIntent(String url) {
        Uri uri = Uri.parse(url);
        boolean storePage = isWebUrl(url) && "play.google.com".equalsIgnoreCase(uri.getHost());
        if (!"market".equalsIgnoreCase(uri.getScheme()) && !storePage) {
            return null;
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
