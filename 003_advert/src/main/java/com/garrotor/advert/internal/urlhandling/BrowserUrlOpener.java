package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrotor.advert.internal.urlhandlers.UrlHandler;

/**
 * The default opener, asked last: shows any URL the openers before it left in the browser (or the
 * app the system picks for it).
 */
public class BrowserUrlOpener extends UrlHandler {

    private Context context;

    public BrowserUrlOpener(Context context, Listener listener) {
        super(listener);

        this.context = context;
    }

    @Override
    public boolean handleUrl(String url) {
        // Claims the URL only when an activity starts for it; the listener is told then.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
            notifyListener();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
