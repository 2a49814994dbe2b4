/*
 * Wraps a context so that, while a fullscreen host is set, system services and activity launches
 * go through that host. getSystemService first asks the host to resolve the service, then uses the
 * host's activity for the window manager, and otherwise falls back to the wrapped base context.
 * All four activity-launch methods use the host's activity when it has one, and the base context
 * otherwise.
 */
package com.garrotor.advert.internal.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

/**
 * Context wrapper that resolves system services and starts activities through the fullscreen host when one is set.
 */
public class VideoContextWrapper extends ContextWrapper {
	
	private VideoWebView fullscreenHost;
	
	public VideoContextWrapper(Context base) {
		super(base);
	}
	
	public void setFullscreenHost(VideoWebView host) {
		this.fullscreenHost = host;
	}
	
	@Override
	public Object getSystemService(String name) {
		
		// With no host, the wrapper behaves exactly like its base context.
		if (fullscreenHost == null) {
			return super.getSystemService(name);	
		}
		
		// A non-null service from the host takes precedence over any lookup done here.
		Object service = fullscreenHost.resolveSystemService(name);
		if (service != null) return service;
		
		// Only the window service is taken from the host's activity; other names fall through to
		// the base context.
		if (name.equals(Context.WINDOW_SERVICE)) {
			Context context = getHostContext();
			if (context != null) {
				return context.getSystemService(name);
			}
		}
		
		return super.getSystemService(name);
	}
	
	
	private Context getHostContext() {
		if (fullscreenHost != null) {
			// Null when there is no host or the host has no activity; callers then use the base
			// context.
			Context context = fullscreenHost.getActivity();
			if (context != null) {
				return context;
			}
		}
		return null;
	}
	
	@Override
	public void startActivity(Intent intent) {
		Context context = getHostContext();
		if (context != null) {
			// Launching through the host's activity means the new activity starts from an Activity
			// context rather than from the wrapped base.
			context.startActivity(intent);
		}
		else {
			super.startActivity(intent);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void startActivity(Intent intent, Bundle options) {
		Context context = getHostContext();
		if (context != null) {
			context.startActivity(intent, options);
		}
		else {
			super.startActivity(intent, options);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void startActivities(Intent[] intents) {
		Context context = getHostContext();
		if (context != null) {
			context.startActivities(intents);
		}
		else {
			super.startActivities(intents);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void startActivities(Intent[] intents, Bundle options) {
		Context context = getHostContext();
		if (context != null) {
			context.startActivities(intents, options);
		}
		else {
			super.startActivities(intents, options);
		}
	}
}
