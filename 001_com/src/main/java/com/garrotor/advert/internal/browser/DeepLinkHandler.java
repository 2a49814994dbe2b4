package com.garrotor.advert.internal.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a URL of another scheme than http(s) (an app's deep link) in the app that handles it.
 */
public class DeepLinkHandler extends IntentUrlHandler {

    public DeepLinkHandler(Context context, OpenCallback listener) {
        super(context, listener);
    }

    @Override
    Intent buildIntent(String url) throws Exception {
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || isWebUrl(url)) {
            return null;
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
