/*
 * Runs an Android advertising SDK as a single per-process object. initialize() starts a
 * HandlerThread, and in the main process only that thread resolves the partner keyword, runs
 * version checks, loads the config, decides the SDK mode and then builds the one instance. The
 * effective mode combines the config's quota mode (-1 defers to the app, 1 forces on, 0 or 2 force
 * off) with the mode stored in preferences. That mode decides whether a session object is started
 * and whether lifecycle callbacks are installed. An app-wide ActivityTracker counts started
 * activities and forwards events to SdkLifecycleCallbacks while the mode is on; those callbacks
 * fan events out to registered AdViews and toggle session tracking through an idle timer. Shared
 * state lives in static volatile fields and preferences, guarded mostly by the class lock.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.garrotor.advert.config.ConfigResponse;
import com.garrotor.advert.config.ConfigLoader;
import com.garrotor.advert.config.ConfigRequest;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.config.LocationConfig;
import com.garrotor.advert.collector.CipherCollector;
import com.garrotor.advert.collector.DataSync;
import com.garrotor.advert.demographics.DemographicProfile;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.location.LocationService;
import com.garrotor.advert.permissions.PermissionUtils;
import com.garrotor.advert.permissions.RequestPermissionActivity;
import com.garrotor.advert.prefs.PrefsStore;
import com.garrotor.advert.prefs.SharedPrefsSettingsStore;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Main SDK class: initialization, SDK mode and activity lifecycle tracking.
 */
public final class VerveAdSDK {

    /**
     * Defines the SDK mode "on".
     */
    public static final int MODE_ON = 1;

    /**
     * Defines the SDK mode "off".
     */
    public static final int MODE_OFF = 0;

    /**
     * The single instance, assigned only inside the private constructor under the class lock. It
     * stays null until a worker-thread initialization reaches finishInitialization.
     */
    private static volatile VerveAdSDK instance;
    /**
     * Application context held weakly and replaced by initialize() and setMode(). applyModeChange
     * casts its referent to Application, so only an application context may be stored here.
     */
    private static volatile WeakReference<Context> contextRef;
    /**
     * Lazily created preferences wrapper shared by every static and instance method; see
     * getSettingsStore for how it is created.
     */
    private static volatile PrefsStore settingsStore;
    /**
     * In-memory copy of the stored SDK mode; null means not read yet. Once filled, getSdkMode
     * stops reading preferences, so each code path that writes the mode preference also assigns
     * this field.
     */
    private static volatile Integer cachedMode;

    /**
     * Read and written only through the synchronized static accessors below; initialization
     * persists its keyword through ServiceUtils instead.
     */
    private static volatile String partnerKeyword;
    /**
     * Becomes true in setLogPrintLevel so that a later setDefaultLogLevel cannot replace the
     * explicitly chosen level.
     */
    private static boolean logLevelSet;
    /**
     * True until notifyAppState has once reported allowInitialBubble as true.
     */
    private static boolean firstAppStateNotified = true;

    /**
     * Registered with the Application at most once and kept for the life of the process, also
     * while the SDK is off.
     */
    private static volatile ActivityTracker lifecycleTracker;

    /**
     * Cached config; getConfig fills it on first use and setConfig replaces it.
     */
    private volatile ConfigSet config;

    /**
     * Copy-on-write so lifecycle dispatch and base-URL updates iterate a snapshot while views are
     * added or removed from other threads.
     */
    private final List<AdView> adViews = new CopyOnWriteArrayList<>();

    /**
     * Intent of a RequestPermissionActivity captured while a permission request runs; it is
     * started again when another activity starts during that request.
     */
    private Intent pendingIntent;

    /**
     * Session object, non-null only while the mode is on; most reads and writes happen under the
     * class lock, and shutdown sets it back to null.
     */
    private SdkInitializer session;
    /**
     * Non-null only while the mode is on; deactivateSdkMode uses its presence to decide whether
     * there is anything to tear down.
     */
    private SdkLifecycleCallbacks lifecycleCallbacks;
    private AppBackgroundTracker idleListener;

    private DemographicProfile userDemographics;

    private AppStateListener appStateListener;
    /**
     * In-memory copy of the privacy string, loaded from preferences when the instance is built.
     */
    private String iabUsPrivacyString;

    /**
     * Seconds since the epoch at the last stop of session tracking, or 0 after a start;
     * getStoredSessionTime returns it for sync calls while an instance exists.
     */
    private long sessionTimestamp;
    /**
     * While true, lifecycle callbacks skip state changes and idle checks.
     */
    private boolean permissionRequestInProgress;

    /**
     * Initializes the SDK
     *
     * @param application current application instance
     * @deprecated partner keyword must be passed as parameter to this method
     */
    @Deprecated
    public static void initialize(@NonNull Application application) {
        // An empty keyword makes storePartnerKeyword fall back to the verve_sdk_partner_keyword
        // string resource, or log an error when that is empty too.
        initialize(application, "", MODE_ON, null);
    }

    /**
     * Initializes the SDK
     *
     * @param application          current application instance
     * @param initializationListener listener instance receiving result of initialization
     * @deprecated partner keyword must be passed as parameter to this method
     */
    @Deprecated
    public static void initialize(@NonNull Application application, InitializationListener initializationListener) {
        initialize(application, "", MODE_ON, initializationListener);
    }

    /**
     * Initializes the SDK
     *
     * @param application    current application instance
     * @param partnerKeyword your partner keyword
     */
    public static void initialize(@NonNull Application application, @NonNull String partnerKeyword) {
        initialize(application, partnerKeyword, MODE_ON, null);
    }

    /**
     * Initializes the SDK
     *
     * @param application          current application instance
     * @param partnerKeyword       your partner keyword
     * @param initializationListener listener instance receiving result of initialization
     */
    public static void initialize(@NonNull Application application, @NonNull String partnerKeyword, InitializationListener initializationListener) {
        initialize(application, partnerKeyword, MODE_ON, initializationListener);
    }

    /**
     * Initializes the SDK
     *
     * @param application current application instance
     * @param partnerKeyword your partner keyword
     * @param sdkMode        set the SDK mode immediately after initialization is finished
     */
    public static void initialize(@NonNull Application application, @NonNull String partnerKeyword, @IntRange(from = MODE_OFF, to = MODE_ON) int sdkMode) {
        initialize(application, partnerKeyword, sdkMode, null);
    }

    /**
     * Initializes the SDK
     *
     * @param application          current application instance
     * @param partnerKeyword       your partner keyword
     * @param sdkMode              set the SDK mode immediately after initialization is finished
     * @param initializationListener listener instance receiving result of initialization
     */
    public static void initialize(@NonNull Application application, @NonNull String partnerKeyword, @IntRange(from = MODE_OFF, to = MODE_ON) int sdkMode, InitializationListener initializationListener) {
        // The context and lifecycle tracker are set up on the calling thread, so activity events
        // are counted even before the asynchronous initialization finishes.
        contextRef = new WeakReference<>(application.getApplicationContext());
        registerLifecycleCallbacks(application);

        // Each call starts its own HandlerThread; the random suffix only distinguishes thread
        // names. The constructor quits this looper after the listener callback has run.
        HandlerThread thread = new HandlerThread("VASDK[" + Math.abs(new Random().nextInt()) + "]");
        thread.start();
        Looper looper = thread.getLooper();

        // Two-step protocol on the worker thread: message 1 carries InitParams to
        // performInitialization, which posts message 2 with an InitProgress to
        // finishInitialization. Clearing each payload after use drops its references to the
        // Application, handler and listener.
        Handler handler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        InitParams params = (InitParams) msg.obj;
                        performInitialization(params);
                        params.clear();
                        break;
                    case 2:
                        InitProgress progress = (InitProgress) msg.obj;
                        finishInitialization(progress);
                        progress.clear();
                        break;
                    default:
                        break;
                }
            }
        };
        Message message = handler.obtainMessage();
        message.what = 1;
        // Looper.myLooper() records the caller's looper so the listener is later called back on
        // the thread that called initialize.
        message.obj = new InitParams(handler, application, partnerKeyword, sdkMode, initializationListener, Looper.myLooper());
        handler.sendMessage(message);
    }

    /**
     * Synchronized so concurrent initialize calls register only one tracker.
     */
    private static synchronized void registerLifecycleCallbacks(@NonNull Application application) {
        if (lifecycleTracker == null) {
            lifecycleTracker = new ActivityTracker();
            application.registerActivityLifecycleCallbacks(lifecycleTracker);
        }
    }

    /**
     * Runs on the worker thread and does nothing outside the main process. When an instance
     * already exists it logs and calls the listener straight from the worker thread. Otherwise it
     * stores the keyword, runs startup checks and, if they pass, resolves the mode and posts the
     * result. If a check throws, nothing is posted, so no instance is created and the listener is
     * not called.
     */
    @WorkerThread
    private static void performInitialization(InitParams params) {
        boolean isMainProcess = isMainProcess(params.application);
        final InitProgress progress = new InitProgress(params);

        final Handler handler = progress.handler;
        if (instance == null && isMainProcess) {
            // Seeds the collector, starts location and reads declared permissions before the first
            // config access below.
            CipherCollector.initSeed(params.application);
            LocationService.start(params.application);
            PermissionUtils.getDeclaredPermissions(params.application);

            storePartnerKeyword(params.application, params.partnerKeyword);
            boolean running = runStartupSteps(params.application);
            if (running) {
                final ConfigSet config = loadConfig(params.application);
                // The stored mode wins over everything else. Only when none is stored (-1) does
                // the config quota mode decide, and only when that is also -1 does the caller's
                // sdkMode. Example: stored -1, quota 1, parameter 0 gives resolved 1.
                int cached = getSdkMode(params.application);
                final int mode = config.getQuota().getMode();

                final int resolved;
                if (cached == -1) {
                    if (mode == -1) {
                        resolved = params.sdkMode;
                    } else {
                        resolved = mode;
                    }
                } else {
                    resolved = cached;
                }

                // A remote config is fetched only when the quota mode is 2, the device is online
                // and AdUtils reports a refresh as due; otherwise the local config is used
                // unchanged.
                boolean fetch = mode == 2
                        && AdUtils.isNetworkConnected(params.application)
                        && AdUtils.isRefreshDue(params.application, config);
                if (fetch) {
                    ConfigLoader loader = new ConfigLoader();
                    ConfigRequest request = new ConfigRequest();
                    request.partnerKeyword = params.partnerKeyword;
                    Job.Callback callback = new Job.Callback() {
                        @Override
                        public void onSuccess(Job.JobResult result) {
                            handleSuccess((ConfigResponse) result);
                        }
                        @Override
                        public void onError(Job.JobError error) {
                            handleFailure((ConfigResponse) error);
                        }

                        // The fetched settings replace the local config, and their quota mode is
                        // fed to resolveSdkMode.
                        public void handleSuccess(ConfigResponse slot) {
                            int mode = slot.getSettings().getQuota().getMode();
                            progress.setResult(resolveSdkMode(resolved, mode), slot.getSettings());
                            postInitProgress(handler, progress);
                        }

                        // On failure the local config and its quota mode are kept, so
                        // initialization still completes.
                        public void handleFailure(ConfigResponse slot) {
                            progress.setResult(resolveSdkMode(resolved, mode), config);
                            postInitProgress(handler, progress);
                        }
                    };
                    loader.loadConfig(params.application, null, null, getStoredSessionTime(params.application), request, callback);
                } else {
                    progress.setResult(resolveSdkMode(resolved, mode), config);
                    postInitProgress(handler, progress);
                }
            }
        } else if (instance != null && isMainProcess) {
            String message = progress.application.getString(R.string.info_sdkAlreadyInitialized);
            VerveLog.info(message);
            if (progress.listener != null) {
                progress.listener.onInitialized(instance);
            }
        }
    }

    /**
     * Posts back to the same worker handler, so finishInitialization runs on the worker thread
     * whichever thread delivered the loader callback.
     */
    private static void postInitProgress(Handler handler, InitProgress progress) {
        Message message = handler.obtainMessage();
        message.what = 2;
        message.obj = progress;
        handler.sendMessage(message);
    }

    @WorkerThread
    private static void finishInitialization(InitProgress progress) {
        // Persists the resolved mode only when no mode is stored yet, so a mode stored earlier by
        // setMode or a previous run is not overwritten here.
        int cached = getSdkMode(progress.application);
        if (cached == -1) {
            cachedMode = progress.sdkMode;
            PrefsStore store = getSettingsStore(progress.application);
            if (store != null) {
                store.settings(progress.application).edit(progress.application)
                        .putInt(progress.sdkMode)
                        .apply();
            }
        }
        // Constructing the object publishes it as the singleton as a side effect; the reference is
        // not kept here.
        new VerveAdSDK(progress);
        new VersionChecker().checkVersion(progress.application);
    }

    /**
     * Maps a quota mode onto on or off. -1 keeps the already resolved value, 0 and 2 give
     * MODE_OFF, and any other value gives MODE_ON. Example: resolved 1 with quota 2 yields 0;
     * resolved 0 with quota 1 yields 1.
     */
    private static int resolveSdkMode(int resolved, int config) {
        if (config == -1) {
            return resolved;
        }
        if (config != 0 && config != 2) {
            return MODE_ON;
        }
        return MODE_OFF;
    }

    @WorkerThread
    private static void storePartnerKeyword(Context context, String partnerKeywordCode) {
        // The two keyword sources are this string resource and the parameter; the branches below
        // pick between them.
        String resource = AdUtils.getStringResource(context, "verve_sdk_partner_keyword");
        boolean hasPartnerKeywordResource = !TextUtils.isEmpty(resource);
        boolean hasParamPartnerKeyword = !TextUtils.isEmpty(partnerKeywordCode);

        String finalPartnerKeyword;

        // With neither source set, an error is logged and nothing is stored.
        if (!hasParamPartnerKeyword && !hasPartnerKeywordResource) {
            String error = context.getString(R.string.error_partnerKeywordEmpty);
            Log.e("VerveAdSDK", error);
            return;
        } else if (hasPartnerKeywordResource && hasParamPartnerKeyword) {
            String warning = context.getString(
                    R.string.warning_partnerKeywordResourceOverridden, resource, partnerKeywordCode);
            Log.w("VerveAdSDK", warning);
            finalPartnerKeyword = partnerKeywordCode;
        } else if (hasPartnerKeywordResource){
            String warning = context.getString(R.string.warning_partnerKeywordResourceOverriddenInInitialization, resource);
            Log.w("VerveAdSDK", warning);
            finalPartnerKeyword = resource;
        } else {
            String info = context.getString(
                    R.string.info_partnerKeywordFromInitializationIsGlobal, partnerKeywordCode);
            Log.i("VerveAdSDK", info);
            finalPartnerKeyword = partnerKeywordCode;
        }

        ServiceUtils.storePartnerKeyword(context, finalPartnerKeyword);

    }

    /**
     * Returns false when any chained check throws; performInitialization then stops without
     * creating an instance.
     */
    @WorkerThread
    private static boolean runStartupSteps(final Context context) {

        boolean result;

        try {
            runDefaultSteps(context);
            result = true;
        } catch (final Exception ex) {

            result = false;

            // Rethrow the failure asynchronously so it does not abort the worker thread
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Handler() was created on the worker thread, so this
                    // IllegalArgumentException, carrying the original message, is thrown on that
                    // looper two seconds later.
                    throw new IllegalArgumentException(ex.getMessage());
                }
            }, 2000);
        }

        return result;
    }

    /**
     * Only IasVersionCheck runs by default.
     */
    private static void runDefaultSteps(final Context context) throws Exception {
        runSteps(context, new IasVersionCheck());
    }

    /**
     * Links each check to the next through setChained and starts only the first one; any further
     * progress down the chain is up to verifyVersion. With no checks nothing runs. Example: checks
     * A, B, C give A→B→C and then A.verifyVersion(context).
     */
    private static void runSteps(Context context, @NonNull AbstractVersionCheck... checks) throws Exception {
        AbstractVersionCheck first = null;
        AbstractVersionCheck previous = null;
        for (AbstractVersionCheck check : checks) {
            if (first == null) {
                first = check;
            }

            if (previous != null) {
                previous.setChained(check);
            }
            previous = check;
        }

        if (first != null) {
            first.verifyVersion(context);
        }
    }

    /**
     * Public API to set SDK mode
     *
     * @param application current application instance
     * @param sdkMode        -> 1 for ON and 0 for OFF
     */
    public void setMode(@NonNull final Application application, @IntRange(from = MODE_OFF, to = MODE_ON) int sdkMode) {
        // Works only when the config quota mode is -1; a mode forced by the config logs a warning
        // and changes nothing. Setting the mode that is already stored also only warns.
        contextRef = new WeakReference<>(application.getApplicationContext());
        final ConfigSet config = getConfig(application);
        int configMode = config.getQuota().getMode();
        if (configMode == -1) {
            if (getSdkMode(application) == sdkMode) {
                String warning = application.getString(R.string.warning_sdkSameModeSet);
                VerveLog.warn(warning);
                return;
            }
            // The cache is updated at once, so getSdkMode reports the new mode before the
            // background write lands.
            cachedMode = sdkMode;
            new BackgroundTasks().runAsync(sdkMode, new BackgroundTasks.ValueCallback<Integer>() {
                @Override
                public void doWork(Integer value) {
                    PrefsStore store = getSettingsStore(application);
                    if (store != null) {
                        store.settings(application).edit(application)
                                .putInt(value)
                                .apply();
                    }
                }
            });
            final int mode = sdkMode;
            // Pending data is first synced since the stored session time, and only then does the
            // mode take effect. Off syncs the config and shuts the session down; on starts or
            // restarts the session and installs lifecycle callbacks with notifyAdViews set.
            new BackgroundTasks().fetchAsync(new BackgroundTasks.ResultProvider() {
                @Override
                public Object compute() {
                    return computeValue();
                }
                @Override
                public void onResult(@Nullable Object value) {
                    deliverValue((Long) value);
                }

                public Long computeValue() {
                    return getStoredSessionTime(application);
                }

                public void deliverValue(@Nullable Long value) {
                    // A missing session time counts as 0.
                    final long sessionTime = value != null ? value : 0L;
                    DataSync.syncSince(application, sessionTime, config.getSyncInfo().lastSyncTime, new Job.DoneCallback() {
                        @Override
                        public void onDone(boolean result) {
                            if (mode == MODE_OFF) {
                                DataSync.syncConfig(application, sessionTime, config, new Job.DoneCallback() {
                                    @Override
                                    public void onDone(boolean result) {
                                        shutdownSession(application, mode);
                                    }
                                });
                            } else {
                                synchronized (VerveAdSDK.class) {
                                    if (session == null) {
                                        session = createSession();
                                    }
                                    session.start(application);
                                }
                                activateSdkMode(application, mode, true);
                            }
                        }
                    });
                }
            });
        } else {
            String warning = application.getString(R.string.warning_mode_change_not_allowed);
            VerveLog.warn(warning);
        }
    }

    @WorkerThread
    void applyModeChange(@NonNull final ConfigSet newConfig, @NonNull final ConfigSet oldConfig) {
        // Does nothing once the weakly held context has been collected.
        final Application application = (Application) contextRef.get();
        if (application != null) {
            int oldMode = oldConfig.getQuota().getMode();
            int configMode = newConfig.getQuota().getMode();
            int storedMode = getSdkMode(application);

            final int mode;

            // The effective mode comes from the new config, or from the stored mode when the new
            // config leaves it at -1.
            if (configMode == -1) {
                mode = storedMode;
            } else {
                mode = configMode;
            }

            // When the effective mode is on and the old quota mode was anything but 1 (always on),
            // the session is (re)started on the main thread. For an effective mode of 0 or 2, data
            // is synced and the session is shut down as MODE_OFF.
            if (mode == MODE_ON && !(oldMode == 1)) {
                AdUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (VerveAdSDK.class) {
                            if (session == null) {
                                session = createSession();
                            }
                            session.start(application);
                        }
                        activateSdkMode(application, mode, true);
                    }
                });
            } else if (mode == MODE_OFF || mode == 2) {
                // Read directly, since this method is marked to run on a worker thread.
                final long sessionTime = getStoredSessionTime(application);
                DataSync.syncSince(application, sessionTime, newConfig.getSyncInfo().lastSyncTime, new Job.DoneCallback() {
                    @Override
                    public void onDone(boolean result) {
                        DataSync.syncConfig(application, sessionTime, newConfig, new Job.DoneCallback() {
                            @Override
                            public void onDone(boolean result) {
                                shutdownSession(application, MODE_OFF);
                            }
                        });
                    }
                });
            }
        }
    }

    @WorkerThread
    void updateBaseUrl(@NonNull final String baseUrl) {
        // Views are updated on the main thread, iterating a snapshot of the copy-on-write list.
        AdUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (AdView adView : adViews) {
                    if (adView != null) {
                        adView.setBaseUrl(baseUrl);
                    }
                }
            }
        });
    }

    /**
     * Installs callbacks for the given mode without view notification (for MODE_OFF this removes
     * them), calls attach on the session, then drops it so a later start creates a new one.
     */
    private void shutdownSession(@NonNull Application application, @IntRange(from = MODE_OFF, to = MODE_ON) int sdkMode) {
        synchronized (VerveAdSDK.class) {
            activateSdkMode(application, sdkMode, false);
            if (session != null) {
                session.attach(application);
            }
            session = null;
        }
    }

    /**
     * Always tears the current callbacks down first, so two MODE_ON calls replace the listener
     * rather than stacking one. notifyAdViews reaches SdkLifecycleCallbacks, which passes it to
     * updateState as the modeChange flag.
     */
    private synchronized void activateSdkMode(Application application, @IntRange(from = MODE_OFF, to = MODE_ON) int sdkMode, boolean notifyAdViews) {
        deactivateSdkMode(application);
        if (sdkMode == MODE_ON) {
            lifecycleCallbacks = new SdkLifecycleCallbacks(application, notifyAdViews);
            if (lifecycleTracker != null) {
                lifecycleTracker.setListener(lifecycleCallbacks);
            }
        }
    }

    private synchronized void deactivateSdkMode(Application application) {
        if (lifecycleCallbacks != null) {
            lifecycleTracker.setListener(null);
            lifecycleCallbacks = null;
            if (adViews != null) {
                // Clearing here means views registered while on must register again after a mode
                // switch.
                adViews.clear();
            }
        }
    }

    /**
     * Determine whether the SDK is currently collecting and sending data or not.
     *
     * @param context any context of your application
     * @return true if the SDK is turned on, false if the SDK is turned off.
     */
    public synchronized static boolean isOn(Context context) {
        // Quota 1 forces on, -1 defers to the stored mode, and 0, 2 or any other value means off.
        // Example: quota -1 with stored 1 gives true; quota 2 with stored 1 gives false.
        int configMode = getConfig(context).getQuota().getMode();
        return (configMode == -1 && getSdkMode(context) == MODE_ON)
                || configMode == 1;
    }

    /**
     * Checks whether the SDK is currently collecting and sending data or not.
     *
     * @param context  any context of your application
     * @param callback a callback which is called with the result when the computation has finished
     */
    public synchronized static void isOn(final Context context, @NonNull final IsOnCallback callback) {
        // Same rule as the synchronous isOn, computed off the caller's thread; a null result is
        // reported as false.
        new BackgroundTasks().fetchAsync(new BackgroundTasks.ResultProvider() {
            @Override
            public Object compute() {
                return computeValue();
            }
            @Override
            public void onResult(@Nullable Object value) {
                deliverValue((Boolean) value);
            }

            public Boolean computeValue() {
                int configMode = getConfig(context).getQuota().getMode();
                return (configMode == -1 && getSdkMode(context) == MODE_ON)
                        || configMode == 1;
            }

            public void deliverValue(@Nullable Boolean value) {
                boolean on = value != null ? value : false;
                if (callback != null) {
                    callback.onResult(on);
                }
            }
        });
    }

    /**
     * Checks whether the SDK is currently initialized or not.
     * <p>
     * Note: the SDK can be initialized but deactivated. Therefore, use this method together with {@link VerveAdSDK#isOn(Context)} to
     * determine whether the SDK is operational.
     *
     * @param context any context of your application
     * @return true if the SDK is initialized, false otherwise.
     */
    public static boolean isInitialized(@NonNull Context context) {
        Context app = context.getApplicationContext();
        // Based on the stored mode, not on the instance, so this can return true in a later launch
        // before the instance has been created again.
        return getSdkMode(app) != -1;
    }

    /**
     * Checks whether the SDK is currently initialized or not.
     *
     * @param context  any context of your application
     * @param callback a callback which is called with the result when the computation has finished
     */
    public static void isInitialized(@NonNull final Context context,@NonNull final IsInitializedCallback callback) {
        new BackgroundTasks().fetchAsync(new BackgroundTasks.ResultProvider() {
            @Override
            public Object compute() {
                return computeValue();
            }
            @Override
            public void onResult(@Nullable Object value) {
                deliverValue((Boolean) value);
            }

            public Boolean computeValue() {
                return getSdkMode(context) != -1;
            }

            public void deliverValue(@Nullable Boolean value) {
                if (callback != null) {
                    callback.onResult(value != null ? value : false);
                }
            }
        });
    }

    public interface InitializationListener {
        void onInitialized(VerveAdSDK sdk);
    }

    public interface IsOnCallback {
        void onResult(boolean result);
    }

    public interface IsInitializedCallback {
        void onResult(boolean result);
    }

    /**
     * Set the level of log messages that are printed to the logcat.
     *
     * @param logLevel log level, see {@link android.util.Log} levels
     */
    public void setLogPrintLevel(@IntRange(from = 2, to = 6) int logLevel) {
        logLevelSet = true;
        VerveLog.setLogLevel(logLevel);
    }

    int getLogLevel() {
        return VerveLog.getLogLevel();
    }

    /**
     * Set the default level of log messages that are printed to the logcat, if the log level is not set before
     * via {@link #setLogPrintLevel(int)}.
     *
     * @param logLevel log level, see {@link android.util.Log} levels
     */
    public void setDefaultLogLevel(@IntRange(from = 2, to = 6) int logLevel) {
        // Example: default 4 then explicit 3 leaves 3; explicit 3 then default 4 still leaves 3.
        if (!logLevelSet) {
            VerveLog.setLogLevel(logLevel);
        }
    }

    /**
     * Publishes this object as the singleton only if none exists; otherwise it is left unused. It
     * adopts the resolved config, loads the privacy string and applies the mode. Then it posts the
     * listener call to the initializing thread's looper and quits the worker looper afterwards;
     * without a listener it only writes a log line.
     */
    private VerveAdSDK(InitProgress progress) {
        final Application application = progress.application;
        ConfigSet settings = progress.config;
        final int sdkMode = progress.sdkMode;
        final InitializationListener listener = progress.listener;
        final Looper looper = progress.looper;
        final Handler handler = progress.handler;

        if (instance == null) {
            synchronized (VerveAdSDK.class) {
                if (instance == null) {
                    instance = this;
                    instance.config = settings;
                    PrefsStore store = getSettingsStore(progress.application);
                    if (store != null) {
                        instance.iabUsPrivacyString = store.settings(progress.application).getPrivacyString();
                    }

                    applySdkMode(application, sdkMode);

                    final String message = application.getString(R.string.info_sdkInitialized, sdkVersion());
                    if (listener != null) {
                        new Handler(looper).post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onInitialized(instance);
                                }
                                if (handler != null) {
                                    handler.getLooper().quit();
                                }
                                VerveLog.info(message);
                            }
                        });
                    } else {
                        VerveLog.info(message);
                    }
                }
            }
        }
    }

    /**
     * Returns the instance of this class.
     *
     * @throws IllegalStateException if initialization has not created it yet
     */
    @NonNull
    public static VerveAdSDK instance() {
        synchronized (VerveAdSDK.class) {
            if (instance == null) {
                Log.e("VerveAdSDK", "VerveAdSDK Object not created! Please implement Step 5 in our Getting Started Guide. https://sdk-docs.example/getting-started#step-5-create-the-verveadsdk-object");
                throw new IllegalStateException("VerveAdSDK is not initialized");
            }
            return instance;
        }
    }

    @Nullable
    private static VerveAdSDK getInstance() {
        synchronized (VerveAdSDK.class) {
            return instance;
        }
    }

    @VisibleForTesting
    @WorkerThread
    static boolean isMainProcess(Context context) {
        // When the current pid is not listed, getCurrentProcessInfo returns an empty record whose
        // processName is null, so this answers false.
        ActivityManager.RunningAppProcessInfo current = getCurrentProcessInfo(context);
        return context.getPackageName().equals(current.processName);
    }

    @VisibleForTesting
    static ActivityManager.RunningAppProcessInfo getCurrentProcessInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
            if (procInfos != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                    if (processInfo.pid == android.os.Process.myPid()) {
                        return processInfo;
                    }
                }
            }
        }
        // An empty record rather than null, so callers need no null check.
        return new ActivityManager.RunningAppProcessInfo();
    }

    /**
     * For MODE_ON a session is created if needed and started, then callbacks are installed. For
     * off a session is still created, attach is called on it and it is dropped at once, leaving
     * session null.
     */
    private void applySdkMode(Application application, @IntRange(from = MODE_OFF, to = MODE_ON) int sdkMode) {
        if (sdkMode == MODE_ON) {
            synchronized (VerveAdSDK.class) {
                if (session == null) {
                    session = createSession();
                }
                session.start(application);
            }
            activateSdkMode(application, sdkMode, false);
        } else {
            synchronized (VerveAdSDK.class) {
                if (session == null) {
                    session = createSession();
                }
                session.attach(application);
                session = null;
            }
        }
    }

    @Nullable
    public static Context getContext() {
        if (contextRef != null && contextRef.get() != null) {
            return contextRef.get();
        }
        return null;
    }

    public static String sdkVersion() {
        return "3.8.2";
    }

    boolean shouldRequestPermissions(@NonNull Context context) {
        ConfigSet config = getConfig(context);
        LocationConfig flags = config.getPrivacyFlags();

        // False whenever tracking is disabled. Otherwise Android M or newer is required (runtime
        // permissions), and when the config does not demand a permission check,
        // AdUtils.isLocationRequestDefault must also agree.
        return !flags.isTrackingDisabled()
                && (flags.requiresPermissionCheck()
                ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AdUtils.isLocationRequestDefault(context));
    }

    public boolean handleStoragePermission(@NonNull Context context) {
        boolean handle = false;
        // Considered only when the permission activity cannot be used; then Android M or newer and
        // the storage default must both hold.
        if (!AdUtils.canUsePermissionActivity()) {
            handle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AdUtils.isStorageRequestDefault(context);
        }
        return handle;
    }

    /**
     * Starts true. Callers pass false when an activity starts and true when the idle timer finds
     * no started activity.
     */
    private boolean foreground = true;

    private void updateActivityState(Activity activity, boolean foreground) {
        updateState(null, activity, foreground, false, false);
    }

    /**
     * Acts only on a change of the flag or when forceUpdate is set, and not at all once the weak
     * context is gone. True starts session tracking (stored time 0); false stops it (stored time
     * now). App state is reported only for a known activity outside a mode change. A session not
     * yet ready is marked ready and started when an Application is given.
     */
    private void updateState(@Nullable Application application, @Nullable Activity activity, boolean foreground, boolean forceUpdate, boolean modeChange) {
        if (getContext() == null) {
            return;
        }
        if (this.foreground != foreground || forceUpdate) {
            this.foreground = foreground;

            if (this.foreground) {
                startSessionTracking(getContext());
            } else {
                stopSessionTracking(getContext());
            }

            if (activity != null && !modeChange) {
                notifyAppState(activity);
            }

            synchronized (VerveAdSDK.class) {
                if (session != null) {
                    if (!session.isReady() && application != null) {
                        session.markReady();
                        session.start(application);
                    }
                    session.setTracking(VerveAdSDK.this.foreground);
                }
            }
        }
    }

    /**
     * Reports only while the flag is false, which in this class happens from onActivityStarted,
     * and only when a listener is set.
     */
    private void notifyAppState(Activity activity) {
        if (!foreground && appStateListener != null) {
            boolean isLaunchActivity = isLaunchActivity(activity);
            Activity current = lifecycleTracker != null ? lifecycleTracker.getCurrentActivity() : null;
            // True at most once: when no current activity is tracked, or when this is the launch
            // activity and also the tracked current one. Example: first call, launch activity A is
            // current and passed in, giving true; the flag then clears, so later calls get false.
            boolean allowInitialBubble = firstAppStateNotified && (isLaunchActivity && current != null && current == activity || current == null);
            appStateListener.onAppStateChanged(activity, allowInitialBubble);
            if (allowInitialBubble) {
                firstAppStateNotified = false;
            }
        }
    }

    @Nullable
    @Keep
    public static PrefsStore getSettingsStore(@Nullable Context context) {
        // Double-checked creation under the class lock. A null context before any store exists
        // returns null, which every caller checks.
        if (context != null && settingsStore == null) {
            synchronized (VerveAdSDK.class) {
                if (settingsStore == null) {
                    settingsStore = new SharedPrefsSettingsStore(context);
                }
            }
        }
        return settingsStore;
    }

    @Keep
    public synchronized static ConfigSet getConfig(@Nullable Context context) {
        if (context != null) {
            CipherCollector.initSeed(context);
            VerveAdSDK sdk = getInstanceSafe();
            if (sdk != null) {
                if (sdk.config == null) {
                    sdk.config = loadConfig(context);
                }
                return sdk.config;
            } else {
                return loadConfig(context);
            }
        } else {
            return new ConfigLoader().loadSeedName();
        }
    }

    /**
     * Prefers the cached config when ConfigLoader.isEnabled reports true. If none is cached, an
     * edit of the config preferences is committed before falling back to loadSeedName. A null
     * context returns null.
     */
    private static synchronized ConfigSet loadConfig(@Nullable Context context) {
        ConfigSet settings = null;
        if (context != null) {
            if (ConfigLoader.isEnabled(context)) {
                settings = new ConfigLoader().getCachedConfig(context);
                if (settings == null) {
                    PrefsStore store = getSettingsStore(context);
                    if (store != null) {
                        store.config(context).edit(context).commit();
                    }
                }
            }
            if (settings == null) {
                settings = new ConfigLoader().loadSeedName();
            }
        }
        return settings;
    }

    /**
     * Uses the instance's in-memory value when an instance exists. Otherwise it parses the stored
     * string, treating a missing store or an unparsable value as 0. Example: stored "0" after a
     * start gives 0; stored "1500" gives 1500.
     */
    synchronized static long getStoredSessionTime(@NonNull Context context) {
        VerveAdSDK sdk = getInstanceSafe();
        long sessionTime;
        if (sdk != null) {
            sessionTime = sdk.sessionTimestamp;
        } else {
            PrefsStore store = getSettingsStore(context);
            if (store != null) {
                String time = store.session(context).getTimestamp();
                try {
                    sessionTime = Long.parseLong(time);
                } catch (Exception ex) {
                    sessionTime = 0L;
                }
            } else {
                sessionTime = 0L;
            }
        }

        return sessionTime;
    }

    @Keep
    static void setConfig(@Nullable ConfigSet config) {
        if (config != null) {
            VerveAdSDK sdk = getInstanceSafe();
            if (sdk != null) {
                sdk.config = config;
            }
        }
    }

    private void setPartnerKeywordInternal(String partnerKeyword) {
        if (session != null) {
            session.setPartnerKeyword(partnerKeyword);
        }
    }

    synchronized static void setPartnerKeyword(@NonNull String partnerKeywordIn) {
        partnerKeyword = partnerKeywordIn;
    }

    @Nullable
    synchronized static String getPartnerKeyword() {
        return partnerKeyword;
    }

    private void setAppStateListener(AppStateListener listener) {
        appStateListener = listener;
    }

    private void setPermissionRequestInProgress(boolean permissionRequestInProgress) {
        this.permissionRequestInProgress = permissionRequestInProgress;
    }

    /**
     * Reads preferences once and caches the result. Returns -1 without caching when no store can
     * be created, which happens for a null context before any store exists.
     */
    private static synchronized int getSdkMode(Context context) {
        if (cachedMode == null) {
            PrefsStore store = getSettingsStore(context);
            if (store != null) {
                cachedMode = store.settings(context).getValue();
            } else {
                return -1;
            }
        }
        return cachedMode;
    }

    /**
     * Compares this activity's class with the target of the package's launch intent; any
     * exception, such as a missing launch intent, counts as a launch activity.
     */
    private boolean isLaunchActivity(Activity activity) {
        try {
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            return activity.getComponentName().getClassName().equals(launchIntent.getComponent().getClassName());
        } catch (Exception ignored) {
            return true;
        }
    }

    @Nullable
    private static synchronized VerveAdSDK getInstanceSafe() {
        VerveAdSDK instance = null;
        try {
            instance = getInstance();
        } catch (Exception ignored) {
        }
        return instance;
    }

    void addAdView(AdView adView) {
        // Skips duplicates by equals; the result of add is not acted on.
        if (!adViews.contains(adView)) {
            if (!adViews.add(adView)) {
            }
        }
    }

    void removeAdView(AdView adView) {
        adViews.remove(adView);
    }

    /**
     * Matches by class name, so views of every instance of that activity class are removed.
     * Removing while iterating works because the list iterates a snapshot.
     */
    void removeAdViewsForActivity(String activityName) {
        for (AdView adView : adViews) {
            if (activityName.equals(adView.getActivityName())) {
                if (!adViews.remove(adView)) {
                }
            }
        }
    }

    /**
     * Set user demographics information obtained from the user.
     *
     * @param context          current context
     * @param userDemographics VWUserDemographics instance
     */
    public void setUserDemographics(@NonNull final Context context, VWUserDemographics userDemographics) {
        // Only adult profiles are accepted; null or non-adult input leaves the previous profile in
        // place. The profile is kept in memory at once and persisted on a background task.
        if (userDemographics != null && userDemographics.getUserDemographicsInternal().isAdult()) {
            this.userDemographics = userDemographics.getUserDemographicsInternal();
            new BackgroundTasks().runAsync(userDemographics.getUserDemographicsInternal(), new BackgroundTasks.ValueCallback<DemographicProfile>() {
                @Override
                public void doWork(DemographicProfile value) {
                    PrefsStore store = getSettingsStore(context);
                    if (store != null) {
                        store.demographics(context).edit(context)
                                .putDemographics(value)
                                .apply();
                    }
                }
            });
        }
    }

    @Nullable
    public synchronized DemographicProfile getUserDemographicsInternal(@NonNull Context context) {
        // Loads the persisted profile on first access; stays null if the store is missing or holds
        // none.
        if (userDemographics == null) {
            PrefsStore store = getSettingsStore(context);
            if (store != null) {
                userDemographics = store.demographics(context).getValue();
            }
        }
        return userDemographics;
    }

    /**
     * Sets the IAB US privacy string.
     *
     * @param iabUsPrivacyString The IAB US privacy string (i.e. 1---).
     */
    public static synchronized void setIABUSPrivacyString(@NonNull Context context, @NonNull String iabUsPrivacyString) {
        // Without an instance the value is still persisted.
        VerveAdSDK sdk = getInstanceSafe();
        if (sdk != null) {
            sdk.iabUsPrivacyString = iabUsPrivacyString;
        }
        // Persisted whether or not an instance exists, so the next constructor loads it as its
        // privacy string.
        PrefsStore store = getSettingsStore(context);
        if (store != null) {
            store.settings(context).edit(context)
                    .putValue(iabUsPrivacyString)
                    .apply();
        }
    }

    /**
     * Returns the currently stored IAB US privacy string.
     *
     * @return IAB US privacy string
     */
    @Nullable
    public static synchronized String getIABUSPrivacyString(@NonNull Context context) {
        // With an instance, only its in-memory copy is returned, which the constructor loaded from
        // storage.
        VerveAdSDK sdk = getInstanceSafe();
        if (sdk != null) {
            return sdk.iabUsPrivacyString;
        } else {
            PrefsStore store = getSettingsStore(context);
            return store != null ? store.settings(context).getPrivacyString() : null;
        }
    }

    /**
     * Removes any stored IAB US privacy string.
     */
    public static synchronized void removeIABUSPrivacyString(@NonNull Context context) {
        VerveAdSDK sdk = getInstanceSafe();
        if (sdk != null) {
            sdk.iabUsPrivacyString = null;
        }
        // The stored value is removed even without an instance, matching how the setter persists
        // it.
        PrefsStore store = getSettingsStore(context);
        if (store != null) {
            store.settings(context).edit(context)
                    .remove()
                    .apply();
        }
    }

    @Nullable
    String getTopActivityName() {
        // Null after the tracked activity pauses, since the tracker clears the name then.
        return lifecycleTracker != null ? lifecycleTracker.getCurrentActivityName() : null;
    }

    boolean isPermissionRequestInProgress() {
        return permissionRequestInProgress;
    }

    /**
     * Each session is a new AppLifecycleHandler.
     */
    private SdkInitializer createSession() {
        return new AppLifecycleHandler();
    }

    private void startSessionTracking(@Nullable Context context) {
        // Writes "0" as the stored session time on a background task, then sets the in-memory time
        // to 0 synchronously, which resets the session if the value changed.
        Context ctx = context != null ? context : getContext();
        if (ctx != null) {
            final Context appCtx = ctx;
            new BackgroundTasks().runVoidAsync(new BackgroundTasks.ValueCallback<Void>() {
                @Override
                public void doWork(Void value) {
                    PrefsStore store = getSettingsStore(appCtx);
                    if (store != null) {
                        store.session(appCtx).edit(appCtx)
                                .putString("0")
                                .apply();
                    }
                }
            });
        }
        updateSessionTime(ctx, 0);
    }

    private void stopSessionTracking(@Nullable Context context) {
        // Whole seconds since the epoch, shared by the stored string and the in-memory value so
        // both agree.
        final long timestamp = System.currentTimeMillis() / 1000L;
        Context ctx = context != null ? context : getContext();
        if (ctx != null) {
            final Context appCtx = ctx;
            new BackgroundTasks().runVoidAsync(new BackgroundTasks.ValueCallback<Void>() {
                @Override
                public void doWork(Void value) {
                    PrefsStore store = getSettingsStore(appCtx);
                    if (store != null) {
                        store.session(appCtx).edit(appCtx)
                                .putString(String.valueOf(timestamp))
                                .apply();
                    }
                }
            });
        }
        updateSessionTime(ctx, timestamp);
    }

    private void updateSessionTime(@Nullable Context context, long timestamp) {
        // No-op when the value is unchanged, so repeated starts or stops do not touch the session
        // again. 0 calls reset; any other value passes the stop time to setTimeout. The field is
        // updated even without a context.
        if (sessionTimestamp != timestamp) {
            sessionTimestamp = timestamp;

            if (context != null) {
                if (timestamp == 0) {
                    if (session != null) {
                        session.reset();
                    }
                } else {
                    if (session != null) {
                        session.setTimeout(timestamp);
                    }
                }
            }
        }
    }

    /**
     * Installed only while the mode is on. It keeps its own count of started activities, seeded
     * from the tracker, and runs an idle timer that sets the state flag to true 3 seconds after
     * the count reaches zero, unless a permission request is running. It also forwards each
     * lifecycle event to the ad views of the matching activity class.
     */
    private final class SdkLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        private boolean started;
        private AtomicInteger startedCount;
        private final RepeatingTask idleTimer;

        private SdkLifecycleCallbacks(Application application, boolean foreground) {
            if (lifecycleTracker != null) {
                // Copies the tracker's count when created, so activities already started are
                // included; afterwards the two counters are updated separately.
                startedCount = new AtomicInteger(lifecycleTracker.startedCount.get());
                activateSessionMode(application, foreground);
            }

            idleTimer = new RepeatingTask() {
                @Override
                public void onTick() {
                    if (getContext() == null) {
                        return;
                    }

                    if (!permissionRequestInProgress) {
                        // Both values are checked again when the timer fires, so an activity
                        // started during the delay cancels the effect.
                        if (!started && startedCount.get() == 0) {
                            updateActivityState(null, true);
                        }
                    }
                }
            };
        }

        private void scheduleIdleCheck() {
            // Stopping first means only the latest stop or destroy leaves a check pending.
            idleTimer.stop();
            // Re-check the app state after a short delay
            idleTimer.startOnce(3000);
        }

        /**
         * Starts a session that was created but not yet marked ready on the first lifecycle event
         * seen.
         */
        private void refreshSdkMode(@NonNull Activity activity) {
            synchronized (VerveAdSDK.class) {
                if (session != null && !session.isReady()) {
                    session.markReady();
                    session.start(activity.getApplication());
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            refreshSdkMode(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            refreshSdkMode(activity);

            // Views are shown before the count changes, so dispatch happens even during a
            // permission request.
            dispatchShowViews(activity);

            started = true;
            startedCount.incrementAndGet();

            // During a permission request the permission activity's intent is captured, any other
            // activity starting meanwhile starts that intent again, and state tracking is skipped.
            if (permissionRequestInProgress) {
                if (activity instanceof RequestPermissionActivity) {
                    pendingIntent = activity.getIntent();
                } else if (pendingIntent != null) {
                    activity.startActivity(pendingIntent);
                }
            } else {
                // Cancels a pending idle check, since an activity is started again.
                idleTimer.stop();
                updateActivityState(activity, false);
                if (idleListener != null) {
                    idleListener.notifyForeground(activity);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            refreshSdkMode(activity);

            dispatchResumeViews(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Null activities are skipped here, as dispatchViewEvent reads the activity's class.
            if (activity != null) {
                dispatchHideViews(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

            dispatchPauseViews(activity);

            started = false;
            // Never drops below zero, even if more stops arrive than starts seen since creation.
            if (startedCount.get() > 0) {
                startedCount.decrementAndGet();
            }

            if (permissionRequestInProgress) {
                return;
            }

            // Only the last stopped activity schedules the idle check and reports the move to
            // background.
            if (startedCount.get() == 0) {
                scheduleIdleCheck();

                if (idleListener != null) {
                    idleListener.notifyBackground();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            dispatchDestroyViews(activity);

            // The destroyed activity's views are destroyed first, then removed from the list by
            // class name.
            removeAdViewsForActivity(activity.getClass().getName());

            // A destroy with no started activity also schedules the idle check and reports
            // background.
            if (startedCount.get() == 0) {
                scheduleIdleCheck();

                if (idleListener != null) {
                    idleListener.notifyBackground();
                }
            }
        }

        /**
         * Runs only when a session exists and the tracker has seen an activity with at least one
         * started. It then forces updateState with the flag from
         * SdkStatusChecker.isUnconfigured(). The constructor's foreground argument arrives here as
         * modeChange, so a switch made by setMode or applyModeChange suppresses the app-state
         * report.
         */
        private void activateSessionMode(Application application, boolean foreground) {
            if (session != null &&
                    lifecycleTracker != null &&
                    lifecycleTracker.hasActivity &&
                    lifecycleTracker.startedCount.get() > 0) {
                updateState(application, lifecycleTracker.getCurrentActivity(), SdkStatusChecker.isUnconfigured(), true, foreground);
            }
        }
    }

    /**
     * Registered once per process. It tracks whether any activity has appeared, how many are
     * started and which one is current, regardless of the SDK mode, and forwards events to the
     * SdkLifecycleCallbacks listener when one is set.
     */
    private static final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        private volatile boolean hasActivity;
        private AtomicInteger startedCount = new AtomicInteger(0);

        private volatile String currentActivityName;
        /**
         * Weak, so the tracker does not keep a finished activity alive.
         */
        private volatile WeakReference<Activity> currentActivity;

        private volatile SdkLifecycleCallbacks listener;

        @Nullable
        private Activity getCurrentActivity() {
            if (currentActivity != null && currentActivity.get() != null) {
                return currentActivity.get();
            }
            return null;
        }

        private void setCurrentActivity(Activity activity) {
            currentActivity = new WeakReference<>(activity);
            updateActivityName(activity);
        }

        private synchronized void setListener(SdkLifecycleCallbacks listener) {
            this.listener = listener;
        }

        @Nullable
        private String getCurrentActivityName() {
            return currentActivityName;
        }

        private void updateActivityName(Activity activity) {
            currentActivityName = activity != null ? activity.getClass().getName() : null;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            hasActivity = true;
            if (listener != null) {
                listener.onActivityCreated(activity, savedInstanceState);
            }
            if (this.listener != null) {
                this.listener.onActivityCreated(activity, savedInstanceState);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            hasActivity = true;
            // Counted before forwarding, so a listener created from inside the callback already
            // sees this activity.
            startedCount.incrementAndGet();

            setCurrentActivity(activity);

            if (listener != null) {
                listener.onActivityStarted(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            hasActivity = true;

            setCurrentActivity(activity);

            if (listener != null) {
                listener.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

            // Clears the name only when the pausing activity is the current one, compared
            // case-insensitively; the weak activity reference itself stays.
            if (activity != null && activity.getClass().getName().equalsIgnoreCase(currentActivityName)) {
                currentActivityName = null;
            }

            if (listener != null) {
                listener.onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Guarded against going negative when stops arrive for activities started before
            // registration.
            if (startedCount.get() > 0) {
                startedCount.decrementAndGet();
            }

            if (listener != null) {
                listener.onActivityStopped(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            if (listener != null) {
                listener.onActivitySaveInstanceState(activity, outState);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

            if (listener != null) {
                listener.onActivityDestroyed(activity);
            }
        }
    }

    private void dispatchShowViews(Activity activity) {
        dispatchViewEvent(activity, 0);
    }

    private void dispatchResumeViews(Activity activity) {
        dispatchViewEvent(activity, 1);
    }

    private void dispatchPauseViews(Activity activity) {
        dispatchViewEvent(activity, 2);
    }

    private void dispatchHideViews(Activity activity) {
        dispatchViewEvent(activity, 3);
    }

    private void dispatchDestroyViews(Activity activity) {
        dispatchViewEvent(activity, 4);
    }

    /**
     * Runs only while a stored mode exists. Event codes: 0 shown, 1 resumed, 2 paused, 3 hidden, 4
     * destroy. Views are matched by the activity's class name, so every view registered for that
     * class receives the event.
     */
    private void dispatchViewEvent(Activity activity, @IntRange(from = 0L, to = 4L) int eventType) {
        if (isInitialized(activity)) {
            for (AdView view : adViews) {
                if (activity.getClass().getName().equals(view.getActivityName())) {
                    switch (eventType) {
                        case 0:
                            view.onHostShown();
                            break;
                        case 1:
                            view.onHostResumed();
                            break;
                        case 2:
                            view.onHostPaused();
                            break;
                        case 3:
                            view.onHostHidden();
                            break;
                        case 4:
                            view.destroy();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Payload of message 1: everything performInitialization needs, including the caller's looper
     * for the listener callback.
     */
    private static class InitParams {

        Handler handler;
        Application application;
        String partnerKeyword;
        int sdkMode;
        InitializationListener listener;
        Looper looper;

        private InitParams(Handler handler, Application application, @NonNull String partnerKeyword, @IntRange(from = MODE_OFF, to = MODE_ON) int sdkMode, InitializationListener listener, Looper looper) {
            this.handler = handler;
            this.application = application;
            this.partnerKeyword = partnerKeyword;
            this.sdkMode = sdkMode;
            this.listener = listener;
            this.looper = looper;
        }

        /**
         * Drops every reference except sdkMode, so the handled payload no longer holds the
         * Application, handler or listener.
         */
        protected void clear() {
            this.handler = null;
            this.application = null;
            this.partnerKeyword = null;
            this.listener = null;
            this.looper = null;
        }
    }

    /**
     * Payload of message 2: the params plus the resolved config. setResult replaces the requested
     * sdkMode with the resolved one before finishInitialization reads it.
     */
    private static class InitProgress extends InitParams {

        private ConfigSet config;

        private InitProgress(InitParams params) {
            super(params.handler, params.application, params.partnerKeyword, params.sdkMode, params.listener, params.looper);
        }

        void setResult(@IntRange(from = MODE_OFF, to = MODE_ON) int sdkMode, ConfigSet config) {
            this.sdkMode = sdkMode;
            this.config = config;
        }

        @Override
        protected void clear() {
            super.clear();
            this.config = null;
        }
    }
}
