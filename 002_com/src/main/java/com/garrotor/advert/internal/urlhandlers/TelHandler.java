/*
 * Claims URLs that start with "tel:" and opens them with ACTION_DIAL, which shows the number in
 * the dialer rather than placing the call.
 */
package com.garrotor.advert.internal.urlhandlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TelHandler extends UrlHandler {

    private Context context;

    public TelHandler(Context context) {
        this(context, null);
    }

    public TelHandler(Context context, Listener listener) {
        super(listener);

        this.context = context;
    }

    @Override
    public boolean handleUrl(String url) {
        // As with SMS, a "tel:" URL is reported handled even if starting the activity fails, and
        // then the listener is skipped.
        boolean result = url.startsWith("tel:");
        if (result) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                context.startActivity(intent);
                notifyListener();
            } catch (Exception e) {}
        }

        return result;
    }

}
