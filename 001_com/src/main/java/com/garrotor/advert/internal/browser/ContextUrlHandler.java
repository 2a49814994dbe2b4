package com.garrotor.advert.internal.browser;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrotor.advert.InternalBrowserActivity;
import com.garrotor.advert.internal.AdUtils;

import java.lang.ref.WeakReference;

public class ContextUrlHandler extends OpenActions {

    /**
     * Held weakly so this handler does not keep the caller's Context alive.
     */
    private WeakReference<Context> contextRef;

    /**
     * Constructor to use when a Context is available
     * @param context The context to open with; the SDK context is used once it is gone
     * @param listener A listener to inform, can be null
     */
    public ContextUrlHandler(@NonNull Context context, OpenCallback listener) {
        super(listener);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public boolean openInBrowser(String target) {
        // Returns false only when neither the given context nor the SDK context is available.
        Context context = resolveContext();
        if(context != null) {
            return InternalBrowserActivity.open(context, target);
        }
        return false;
    }

    @Nullable
    private Context resolveContext() {
        Context context = null;

        // The referent can still be cleared between the two get() calls; the null check below
        // covers that case.
        if (contextRef != null && contextRef.get() != null) {
            context = contextRef.get();
        }

        // If the passed context is gone, fall back to the SDK context
        if (context == null) {
            context = AdUtils.getSdkContext();
        }
        return context;
    }
}
