package com.garrotor.advert.internal.browser;

import android.content.Context;
import android.content.Intent;

/**
 * Opens "intent:" URLs and deep links in the app they name.
 */
public class ExternalAppHandler extends DeepLinkHandler {

    public ExternalAppHandler(Context context, OpenCallback listener) {
        super(context, listener);
    }

    @Override
    Intent buildIntent(String url) throws Exception {
        if (url.startsWith("intent:")) {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            return intent;
        }
        return super.buildIntent(url);
    }
}
