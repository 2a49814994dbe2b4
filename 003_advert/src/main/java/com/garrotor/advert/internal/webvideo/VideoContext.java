/*
 * Wraps a context for a VideoWebView so that services and activity launches go through the view's
 * activity when one is known. getSystemService asks the web view first, then serves the window
 * service from the activity context, and otherwise falls back to the wrapped context. Each
 * startActivity and startActivities variant likewise prefers the activity context. Until
 * setVideoWebView is called, every call goes straight to the wrapped context.
 */
package com.garrotor.advert.internal.webvideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

public class VideoContext extends ContextWrapper {
    private VideoWebView webView;

    public VideoContext(Context base) {
        super(base);
    }

    public void setVideoWebView(VideoWebView webView) {
        this.webView = webView;
    }

    @Override
    public Object getSystemService(String name) {
        Object service;
        if(webView == null) {
            return super.getSystemService(name);
        }

        // A non-null answer from the web view wins, even for the window service.
        service = webView.onActivityGetSystemService(name);

        if(service != null) {
            return service;
        }

        if(name.equals(WINDOW_SERVICE)) {
            Context context = resolveActivityContext();

            if(context != null) {
                return context.getSystemService(name);
            }
        }

        return super.getSystemService(name);
    }

    private Context resolveActivityContext() {
        if(webView != null) {
            Context context = webView.getActivityContext();
            if(context != null) {
                return context;
            }
        }
        return null;
    }

    /**
     * Starting from an activity context avoids the new-task requirement that non-activity contexts
     * carry; the wrapped context is used only when no activity context is known.
     */
    @Override
    public void startActivity(Intent intent) {
        Context context = resolveActivityContext();

        if(context != null) {
            context.startActivity(intent);
            return;
        }
        super.startActivity(intent);
    }

    /**
     * The Bundle overloads exist only from API 16 on, so the framework never calls this override
     * on older platforms; the lint check is suppressed for that reason.
     */
    @SuppressLint("NewApi")
    @Override
    public void startActivity(Intent intent, Bundle options) {
        Context context = resolveActivityContext();

        if(context != null) {
            context.startActivity(intent, options);
            return;
        }

        super.startActivity(intent, options);
    }

    @SuppressLint("NewApi")
	@Override
	public void startActivities(Intent[] intents) {
        Context context = resolveActivityContext();

        if(context != null) {
            context.startActivities(intents);
            return;
        }

		super.startActivities(intents);
	}

    @SuppressLint("NewApi")
	@Override
	public void startActivities(Intent[] intents, Bundle options) {
        Context context = resolveActivityContext();

        if(context != null) {
            context.startActivities(intents, options);
            return;
        }

		super.startActivities(intents, options);
	}
}
