/*
 * Keeps a session collector alive only while the buffer configuration enables sessions, and starts
 * background jobs when permission or delivery state changes. The base class drives refreshState,
 * onTick and onRefresh, and each of them creates, updates or releases the collector from the same
 * config check. The collector is built in refreshState and dropped in onRelease. onResume copies
 * the stored deliver-in-background flag into enabled. After a delay, that flag lets message 6
 * start job 2009. The package methods near the end only post to the base class, so their work runs
 * later on its thread.
 */
package com.garrotor.advert;

import android.app.Application;
import android.os.Message;

import androidx.annotation.WorkerThread;

import com.garrotor.advert.collector.SessionCollector;
import com.garrotor.advert.config.SuppDataConfig;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.prefs.PayloadManagerSettings;
import com.garrotor.advert.prefs.PrefsStore;

/**
 * Keeps the session collector in line with the configuration and schedules background jobs.
 */
public final class AdPoller extends AdSdkBase {

    /**
     * Written in onResume from the stored payload settings and cleared when message 6 is handled.
     * It gates the delayed message 6, and it is read and written on worker-thread paths.
     */
    private volatile boolean enabled;

    /**
     * Null until the first refreshState call while sessions are enabled, and set back to null by
     * onRelease.
     */
    private SessionCollector poller;

    AdPoller(Application app) {
        super(app);
    }

    @Override
    protected void refreshState() {
        final SuppDataConfig config = getConfig(app).getBuffer();

        // only create the collector on first call
        if (config.sessions.isEnabled()) {
            // forceRefresh runs only on a freshly built collector; a later call with sessions
            // still enabled leaves the existing collector as it is.
            if (poller == null) {
                poller = new SessionCollector(app, config.sessions);
                poller.forceRefresh();
            }
        } else {
            onRelease();
        }
    }

    @Override
    protected void onLocationReady() {
    }


    @Override
    protected void onActivate() {}

    @Override
    protected void onStop() {}

    @Override
    protected void onRelease() {
        if (poller != null) {
            poller.release();
            poller = null;
        }
    }

    /**
     * The parameter shadows the enabled field, so the field is not touched here. When enabled, job
     * 1000 runs at most once per loading flag; when disabled, job 2000 is scheduled only if a job
     * is already pending.
     */
    @Override
    void onPermissionChanged(boolean enabled) {
        if (enabled) {
            if (!loading) {
                loading = true;
                new JobRunner(app, new Job.FinishListener() {
                    @Override
                    public void onFinished(boolean hasAd) {
                        // If an ad was found, loading stays true, so later permission grants start
                        // no new run. Otherwise it is cleared so the next grant can retry.
                        if (hasAd) {
                            recordCheckTime();
                        } else {
                            loading = false;
                        }
                        // Runs on every finish, whether or not an ad was found: job 2000 is
                        // scheduled, then the app info state is synced.
                        new JobRunner(app).scheduleJob(2000);
                        final ConfigSet config = getConfig(app);
                        syncAdvertisingState(app, config.getAppInfoConfig());
                        if (config.getDeferredHeartbeat().isEnabled()) {
                            // The deferred heartbeat sync runs off the current thread, and only
                            // when that config section is enabled.
                            new BackgroundTasks().runVoidAsync(new BackgroundTasks.ValueCallback<Void>() {

                                @Override
                                public void doWork(Void param) {
                                    syncAdvertisingState(app, config.getDeferredHeartbeat());
                                }
                            });
                        }
                    }
                }).scheduleJobNow(1000);
            }
        } else if (AdUtils.isJobPending(app)) {

            new JobRunner(app, new Job.FinishListener() {

                @Override
                public void onFinished(boolean hasAd) {
                }
            }).scheduleJob(2000);
        }
    }

    @Override
    protected void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);

        switch (msg.what) {

            // Posted by registerPermissionReceiver after the background delay. It acts only while
            // the inherited active flag is set, and clearing enabled keeps it from repeating until
            // onResume reads the store again.
            case 6:
                if (active) {
                    enabled = false;
                    new JobRunner(app, new Job.FinishListener() {
                        @Override
                        public void onFinished(boolean success) {
                        }
                    }).scheduleJobNow(2009);
                }
                break;
        }
    }

    @WorkerThread
    @Override
    protected void onTick(long sessionId) {
        // If the collector is missing, refreshState builds it first (the config check there passes
        // too), so setSessionId has a collector to work on.
        if (getConfig(app).getBuffer().sessions.isEnabled()) {
            if (poller == null) {
                refreshState();
            }
            poller.setSessionId(sessionId);
        } else {
            onRelease();
        }
    }

    @WorkerThread
    @Override
    protected void onRefresh() {
        // A new collector is force-refreshed inside refreshState, so update is only needed for one
        // that already exists.
        if (getConfig(app).getBuffer().sessions.isEnabled()) {
            if (poller == null) {
                refreshState();
            } else {
                poller.update();
            }
        } else {
            onRelease();
        }
    }

    /**
     * Posts delayed message 6 and registers nothing. It does this only when the buffer is active
     * for the current location-limit setting, enabled is set and a handler exists; the long delay
     * is narrowed to int.
     */
    @WorkerThread
    private void registerPermissionReceiver() {
        final ConfigSet config = getConfig(app);
        final SuppDataConfig buffer = config.getBuffer();
        if (buffer.isActive(config.getActivation().isLocationLimited())) {
            if (enabled && handler != null) {
                handler.sendEmptyMessageDelayed(6,
                        (int) buffer.getBackgroundDelay());
            }
        }
    }

    @WorkerThread
    @Override
    protected void onResume() {
        final PrefsStore store = VerveAdSDK.getSettingsStore(app);
        if (store != null) {
            final PayloadManagerSettings stats = store.getPayloadSettings(app);
            // If the settings store is missing, enabled keeps its previous value.
            enabled = stats.isDeliverInBackground();
        }
        registerPermissionReceiver();
    }

    /**
     * The host app's state: true while no activity is started (idle), false while one is
     * started. Handled on the looper thread by setActive.
     */
    void setTracking(boolean idle) {
        postPermissionState(idle);
    }

    /**
     * A session starts with the given id (the time its activity started, in seconds).
     */
    void setTimeout(long sessionId) {
        postTime(sessionId);
    }

    /**
     * The session ended: the collector brings its record up to date.
     */
    void reset() {
        postRefresh();
    }

    void stop() {
        shutdown();
    }

    /**
     * Keeps the advertising id where the SDK stores it with the other ad info.
     */
    void setAdvertisingId(String advertisingId) {
        // Without a settings store the id is not saved.
        final PrefsStore store = VerveAdSDK.getSettingsStore(app);
        if (store != null) {
            store.getLatInfoStore(app).edit(app).setAdvertisingId(advertisingId).apply();
        }
    }
}
