package com.garrotor.advert.internal.browser;

import android.content.Context;

import com.garrotor.advert.internal.urlhandlers.SmsHandler;
import com.garrotor.advert.internal.urlhandlers.TelHandler;
import com.garrotor.advert.internal.urlhandlers.UrlHandler;
import com.garrotor.advert.internal.urlhandlers.UrlHandlerRegistry;

/**
 * Opens "tel:", "sms:" and "smsto:" URLs through the dialer and messaging handlers.
 */
public class SchemeHandler extends OpenActions {

    private final UrlHandlerRegistry registry = new UrlHandlerRegistry();

    public SchemeHandler(Context context, OpenCallback listener) {
        super(listener);
        UrlHandler.Listener started = new UrlHandler.Listener() {
            @Override
            public void onTriggered() {
                dismiss();
            }
        };
        registry.register(new TelHandler(context, started));
        registry.register(new SmsHandler(context, started));
    }

    @Override
    public boolean openInBrowser(String target) {
        return target != null && registry.dispatch(target);
    }
}
