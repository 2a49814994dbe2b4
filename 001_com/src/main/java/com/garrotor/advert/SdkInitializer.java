/*
 * Abstract base for SDK setup. Subclasses implement the start, attach and configuration hooks, and
 * the base tracks a debug flag and a ready flag.
 */
package com.garrotor.advert;

import android.app.Application;
import android.content.Context;

abstract class SdkInitializer {

	boolean debugEnabled;

	/**
	 * Private, so only markReady can set it, and nothing here clears it.
	 */
	private boolean ready;

	SdkInitializer() {}

	abstract void start(Application application);
	abstract void attach(Context context);
	abstract void setAdvertisingId(String id);
	abstract void setTracking(boolean artsSdkTracking);
	abstract void reset();
	abstract void setTimeout(long timeout);
	abstract void setPartnerKeyword(String partnerKeyword);

	boolean isReady() {
		return ready;
	}

	final void markReady() {
		this.ready = true;
	}
}
