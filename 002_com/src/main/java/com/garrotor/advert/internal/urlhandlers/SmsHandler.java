/*
 * Claims URLs that start with "sms:" or "smsto:", passes the whole URL to an ACTION_SENDTO
 * activity and then notifies the listener inherited from UrlHandler.
 */
package com.garrotor.advert.internal.urlhandlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SmsHandler extends UrlHandler {

    private Context context;

    public SmsHandler(Context context) {
        this(context, null);
    }

    public SmsHandler(Context context, Listener listener) {
        super(listener);

        this.context = context;
    }

    @Override
    public boolean handleUrl(String url) {
        // The return value depends only on the prefix, so a matching URL counts as handled even
        // when startActivity throws; in that case the listener is not notified.
        boolean result = url.startsWith("sms:") || url.startsWith("smsto:");
        if (result) {
            try {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                context.startActivity(intent);
                notifyListener();
            } catch (Exception e) {}
        }

        return result;
    }

}
