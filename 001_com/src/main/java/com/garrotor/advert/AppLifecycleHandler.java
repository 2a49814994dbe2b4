/*
 * Controls one AdPoller for the application. start creates the poller on first use and runs a
 * single initialization when the inherited debugEnabled flag is off and isReady() holds. Success
 * clears initialized and sets debugEnabled, so later start calls skip initialization; failure
 * calls attach, which stops and drops the poller and cancels all scheduled jobs. The other setters
 * forward only while a poller exists, so calls made before start or after attach do nothing.
 */
package com.garrotor.advert;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.annotation.Nullable;

class AppLifecycleHandler extends SdkInitializer {
    
    private AdPoller tracker;
    private boolean initialized;

    @Override
    void start(final Application application) {
        if (tracker == null) {
            tracker = new AdPoller(application);
        }
        
        if (!initialized && !debugEnabled && isReady()) {
            // Set before the asynchronous call so that repeated start calls cannot begin a second
            // initialization while one is pending.
            initialized = true;
            ((AdSdkBase) tracker).initialize(new AdSdkBase.InitCallback(Looper.myLooper()) {

                @Override
                public void onSuccess() {
                    initialized = false;
                    debugEnabled = true;
                }

                @Override
                public synchronized void onFailure() {
                    attach(application);
                }
            });
        }
    }

    @Override
    void attach(@Nullable Context context) {
        if (context == null) {
            return;
        }
        
        if (tracker != null) {
            tracker.stop();
            tracker = null;
        }
        
        AdJobScheduler.cancelAllJobs(context);
    }

    @Override
    void setAdvertisingId(String adId) {
        if (tracker != null) {
            tracker.setAdvertisingId(adId);
        }
    }

    @Override
    void setTracking(boolean isTracking) {
        if (tracker != null) {
            tracker.setTracking(isTracking);
        }
    }

    @Override
    public void reset() {
        if (tracker != null) {
            tracker.reset();
        }
    }

    @Override
    public void setTimeout(long timeout) {
        if (tracker != null) {
            tracker.setTimeout(timeout);
        }
    }

    @Override
    void setPartnerKeyword(String partnerKeyword) {
        if (tracker != null) {
            tracker.setPartnerKeyword(partnerKeyword);
        }
    }
}
