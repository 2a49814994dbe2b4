package com.garrotor.advert;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.garrotor.advert.adattribution.AppStateBinder;
import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.configuration.Configuration;
import com.garrotor.advert.internal.Logger;

import java.lang.reflect.Method;

/**
 * SDK to create an instance of {@link com.garrotor.advert.adattribution.VerveSupportService} which handles the attribution logic.
 * This class registers an instance of {@link android.app.Application.ActivityLifecycleCallbacks}.
 */
public final class VerveAdSDK {

    /**
     * The singleton instance
     */
    private static VerveAdSDK sharedInstance;

    /**
     * ActivityTracker instance
     */
    private ActivityTracker lifecycleCallbacks;

    /**
     * Our active connection to the support service
     */
    private SupportServiceConnection serviceConnection;

    /**
     * Are we in the background or not
     */
    private boolean appInBackground = true;

    /**
     * If first app state event is about to come up
     */
    private boolean firstStatePending = true;

    /**
     * Partner's keyword for further usage
     */
    private String partnerKeyword;

    /**
     * The URL (base part) that will be contacted to download diagnostic configuration
     */
    private String diagnosticConfigEndpoint;

    /**
     * This is the listener for app state changes; it will only be called when it goes from background to foreground
     */
    private AppStateListener appStateListener;

    /**
     * Create a new instance of VerveAdSDK
     *
     * @param context - the application
     *
     * @throws java.lang.IllegalArgumentException if more than one instance of this class is created
     */
    public VerveAdSDK(Application context) {
        // Only one instance is allowed per process. sharedInstance is never cleared, so any second
        // construction throws, even after the first instance is unused.
        if (sharedInstance != null) {
            throw new IllegalArgumentException("Only one instance of VerveAdSDK object can be created");
        }
        // Assigned before binding, so instance() already returns this object while the service
        // connects.
        sharedInstance = this;
        bindSupportService(context);
    }

    /**
     * @return - Gets the singleton of this class
     */
    public static VerveAdSDK instance() {
        return sharedInstance;
    }

    /**
     * Start and bind the support service "VerveSupportService".
     *
     * @param application - the application to bind the service with
     */
    private void bindSupportService(Application application) {
        // Registered before the bind so that no resume is missed. appInBackground stays true until
        // the first activity resumes.
        lifecycleCallbacks = new ActivityTracker();
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // The service is started and then bound. BIND_AUTO_CREATE creates it if it is not already
        // running.
        SupportServiceUtils.startSupportService(application);
        serviceConnection = new SupportServiceConnection();
        Intent it = new Intent(application, VerveSupportService.class);
        it.putExtra("VerveAdSDK", true);
        application.bindService(it, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Class that will be our connection to the service
     */
    private class SupportServiceConnection implements ServiceConnection {

        /**
         * This is a cache of the binder after connection
         */
        private AppStateBinder binder;

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.logDebug("onServiceConnected");
            // The cast requires the service to return an AppStateBinder, that is, a binder living
            // in this process.
            binder = (AppStateBinder) iBinder;
            // Replays state gathered before the connection existed: the background flag, the
            // keyword and the diagnostic endpoint. The keyword is passed on even when null.
            binder.setAppInBackground(appInBackground);
            // pass on a keyword that was set before the service connection was established
            setPartnerKeyword(partnerKeyword);

            // The endpoint is replayed only when non-empty.
            if (!TextUtils.isEmpty(diagnosticConfigEndpoint)) {
                setDiagnosticConfigEndpoint(diagnosticConfigEndpoint);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.logDebug("onServiceDisconnected");
            // Until the service reconnects, setters only update the fields here, and those values
            // are replayed in onServiceConnected.
            binder = null;
        }

        /**
         * Clear out the cache'd value
         */
        public void clearBinder() {
            binder = null;
        }

        public AppStateBinder getBinder() {
            return binder;
        }
    }

    /**
     * Handle out lifecycle callback
     */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        /**
         * This delay applies when activity is not resumed ("paused" state). If any activity becomes resumed
         * before handler triggers, "app in background" will be ignored.
         */
        private final static int STOP_DELAY_MS = 3000;

        /**
         * Counts resumed minus paused activities, not started or created ones.
         */
        int activityCount;

        private VerveHandler delayHandler = new VerveHandler() {

            @Override
            public void execute() {
                // Checked again when the timer fires, because an activity may have resumed while
                // it was pending.
                if (activityCount == 0) {
                    // only scheduled when all activities become paused
                    updateAppState(null, true); // means that the *app* moved to background
                }
            }
        };

        private void scheduleBackgroundCheck() {
            // stopRepeat comes first because repeatDelayed ignores the call while a run is still
            // scheduled, and each call restarts the delay.
            delayHandler.stopRepeat();
            delayHandler.single(STOP_DELAY_MS);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            activityCount++;
            delayHandler.stopRepeat();
            // Only a real transition is acted on. Repeated resumes while in the foreground do
            // nothing.
            updateAppState(activity, false);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            activityCount--;
            if (activityCount == 0) {
                scheduleBackgroundCheck();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Schedules a check when no activity is resumed, which also restarts the delay.
            if (activityCount == 0) {
                scheduleBackgroundCheck();
            }
        }
    }

    /**
     * Acts only on a change of state. The service is told only when it is connected, but the
     * listener is notified either way.
     */
    private void updateAppState(Activity activity, boolean appInBackground) {
        if (this.appInBackground != appInBackground) {
            this.appInBackground = appInBackground;
            AppStateBinder binder = serviceConnection.getBinder();
            if (binder != null) {
                binder.setAppInBackground(appInBackground);
            }
            notifyAppStateListener(activity);
        }
    }

    /**
     * Notify only about "app in foreground" state.
     *
     * This method will only notify when app goes from background to foreground state
     * @param activity activity that was resumed when app went into foreground
     */
    private void notifyAppStateListener(Activity activity) {
        // Only background-to-foreground transitions reach the listener. Because appInBackground
        // starts true, the first resume counts as one and is reported with firstStatePending true.
        // Later ones are reported with false.
        if (!appInBackground && appStateListener != null) {
            appStateListener.onAppStateChanged(activity, firstStatePending);
            firstStatePending = false;
        }
    }

    /**
     * This function returns the current session id or "0" if the service is not connected.
     */
    public String getSessionId() {
        // serviceConnection is set in the constructor, so only the binder can be null here.
        AppStateBinder binder = serviceConnection.getBinder();
        if (binder != null) {
            return binder.getSessionId();
        }
        return "0";
    }

    /**
     * Partner's keyword will be set for any ad request done with Verve library if was set.
     */
    private void setPartnerKeyword(String partnerKeyword) {
        this.partnerKeyword = partnerKeyword;
        AppStateBinder binder = serviceConnection.getBinder();
        if (binder != null) {
            // invoked via reflection
            try {
                // getDeclaredMethod finds only methods declared on the binder's runtime class
                // itself, not inherited ones. Any failure is only logged at debug level.
                Method m = binder.getClass().getDeclaredMethod("setPartnerKeyword", String.class);
                m.setAccessible(true);
                m.invoke(binder, partnerKeyword);
            } catch (Exception e) {
                Logger.logDebug("setPartnerKeyword: " + e.getMessage());
            }
        }
    }

    /**
     * The configuration is not stored, so it takes effect only if the service is connected at the
     * time of the call.
     */
    private void setConfiguration(Configuration configuration) {
        AppStateBinder binder = serviceConnection.getBinder();
        if (binder != null) {
            // invoked via reflection
            try {
                Method m = binder.getClass().getDeclaredMethod("setConfiguration", Configuration.class);
                m.setAccessible(true);
                m.invoke(binder, configuration);
            } catch (Exception e) {
                Logger.logDebug("setConfiguration: " + e.getMessage());
            }
        }
    }

	/**
	 * Enables diagnostic mode for this session.
	 * @param baseEndpoint base endpoint, from where diagnostic mode configuration (and others) will be downloaded
	 */
	private void setDiagnosticConfigEndpoint(String baseEndpoint) {
        // Stored before use so that onServiceConnected can replay it after a later connection.
        this.diagnosticConfigEndpoint = baseEndpoint;
        AppStateBinder binder = serviceConnection.getBinder();
        if (binder != null) {
            // invoked via reflection
            try {
                Method m = binder.getClass().getDeclaredMethod("setDiagnosticConfigEndpoint", String.class);
                m.setAccessible(true);
                m.invoke(binder, baseEndpoint);
            } catch (Exception e) {
                Logger.logDebug("setDiagnosticConfigEndpoint: " + e.getMessage());
            }
		}
	}

    /**
     * Sets listener for "app was in foreground" state notification. It will be called only when app goes to foreground.
     */
    private void setAppStateListener(AppStateListener appStateListener) {
        this.appStateListener = appStateListener;
    }

}
