package com.garrotor.advert.internal.browser;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

/**
 * Base of the handlers that open a URL in another application: starts the intent built for the
 * URL and, if some activity took it, tells the listener that the user left.
 */
abstract class IntentUrlHandler extends OpenActions {

    private final Context context;

    IntentUrlHandler(Context context, OpenCallback listener) {
        super(listener);
        this.context = context;
    }

    /**
     * @return the intent for the URL, or null when this handler does not take it
     */
    abstract Intent buildIntent(String url) throws Exception;

    @Override
    public boolean openInBrowser(String target) {
        if (target == null) {
            return false;
        }
        try {
            Intent intent = buildIntent(target);
            if (intent == null) {
                return false;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // no application takes it (ActivityNotFoundException) or the URL is malformed: the
            // next handler may
            return false;
        }
        dismiss();
        return true;
    }

    static boolean isWebUrl(String url) {
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}
