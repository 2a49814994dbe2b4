/*
 * Runs as a sticky Android service that ties together a location proxy, a payload manager and an
 * optional AdvAttributionHandler, all built only after the first limit-ad-tracking check in
 * onCreate calls back. Commands arrive as intent actions through onStartCommand and handleIntent,
 * which drops them until a start-support-service action, or a null restart intent, marks the
 * service running. Configuration goes from the cached or built-in set at init to a network fetch
 * whose result reinitialises the components and schedules the next fetch through ScheduleHelper as
 * a request-configuration action. The attribution handler is created or destroyed as the tracking
 * limit, the configuration's attribution switch, the partner keyword and the attribution request
 * change.
 */
package com.garrotor.advert.adattribution;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;

import com.garrotor.advert.Job;
import com.garrotor.advert.ServiceUtils;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveHandler;
import com.garrotor.advert.collector.DeviceInfo;
import com.garrotor.advert.config.ConfigResponse;
import com.garrotor.advert.config.ConfigLoader;
import com.garrotor.advert.config.ConfigRequest;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.gimbal.GimbalSettings;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.location.LocationProxy;
import com.garrotor.advert.payload.PayloadManager;

public final class VerveSupportService extends Service {
    public final static String ACTION_START_SUPPORT_SERVICE = "start_support_service";
    public final static String ACTION_START_ADV_ATTRIBUTION = "start_adv_attribution";
    public final static String ACTION_STOP_ADV_ATTRIBUTION = "stop_adv_attribution";
    public final static String ACTION_START_COLLECT = "start_collect";
    public final static String ACTION_START_DELIVER = "start_deliver";
    public final static String ACTION_START_LOCATION_REQUEST = "start_location_request";
    public final static String COLLECT_NAME = "collect_name";
    public final static String ACTION_REQUEST_CONFIGURATION = "request_configuration";
    public final static String ACTION_GEOFENCE_QUERY_REQUEST = "geofence_query_request";
    public final static String ACTION_GEOFENCE_SORT_REQUEST = "geofence_sort_request";
    public final static String ACTION_GEOFENCE_DISPATCH_EVENTS_REQUEST = "geofence_dispatch_events_request";
    public static final String PARTNER_KEYWORD = "verve_sdk_partner_keyword";

    private final static String advAttributionResKey = "verve_sdk_adv_attribution";
    private final static String settingsPrefsName = "VerveSupportSettings.SupportSettings";
    /**
     * 1000*60*60*24 = 86,400,000 ms, which fits in an int; it stays the refresh interval only when
     * a result's status is none of 0, 1 or -1.
     */
    private final static int dayMillis = 1000 * 60 * 60 * 24;
    /**
     * 300,000 ms, the period of the repeated tracking-limit recheck while the app is in
     * background.
     */
    private final static int fiveMinutesMillis = 1000 * 60 * 5;

    /**
     * Static, so isRunning reports it without an instance; onCreate resets it and only a
     * start-support-service action sets it.
     */
    private static boolean running = false;

    /**
     * Starts true, so components built before the app reports its state begin in background mode,
     * and a first setAppInBackground(true) does nothing.
     */
    private boolean appInBackground = true;
    private LatRefreshHandler refreshHandler;
    /**
     * Keeps refreshLatInfo to one LatChecker lookup at a time; its callback clears it.
     */
    private boolean latCheckInProgress;

    private boolean hasFineLocationPermission;
    private boolean advAttributionEnabled;
    private boolean partnerKeywordSet;
    /**
     * Set by activateAdvAttribution and cleared by the stop action or by a stored configuration
     * that disables attribution; isAdvAttributionEnabled falls back to it when there is no
     * configuration.
     */
    private boolean advAttributionRequested = false;

    private String partnerKeyword;
    private String diagnosticsEndpoint;
    private String lastLatInfo;
    /**
     * Last tracking-limit value seen by updateAdvAttributionState, compared on later calls.
     */
    private boolean lastLatEnabled;
    /**
     * Null until the first foreground switch, then "0" in background and the foreground start time
     * in seconds otherwise.
     */
    private String sessionId;

    private LocationProxy locationProxy;
    private PayloadManager payloadManager;
    private AdvAttributionHandler advAttributionHandler;
    private PendingIntent refreshAlarmIntent;

    private ConfigSet currentConfiguration;
    /**
     * Non-null only while a fetch is outstanding; each callback clears it before handling the
     * result.
     */
    private ConfigLoader pendingConfigRequest;
    /**
     * Once set by onConfigurationAvailable, fetchConfiguration returns at once, so no fetched set
     * replaces the one applied there.
     */
    private boolean configReinitialized;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The SDK extra is checked first, so it wins when both extras are set; with neither, null
        // is returned.
        boolean adSDKBind = intent.getBooleanExtra("VerveAdSDK", false);
        if (adSDKBind){
            return new AppStateBinder(this);
        }

        boolean result = intent.getBooleanExtra("debugmode", false);
        if (result) {
            return new VerveSupportServiceBinder(this);
        }
        return null;
    }

    /**
     * Runs the handler's query task; before a handler exists this does nothing.
     */
    void pauseHandler() {
        if (advAttributionHandler != null) {
            advAttributionHandler.runQueryTask();
        }
    }

    /**
     * Runs the handler's dispatch task; before a handler exists this does nothing.
     */
    void resumeHandler() {
        if (advAttributionHandler != null) {
            advAttributionHandler.runDispatchTask();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logDebug("VerveSupportService - created");

        Context context = this.getApplicationContext();
        diagnosticsEndpoint = getDiagnosticsConfigEndpoint();

        running = false;
        hasFineLocationPermission = Utils.checkPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Attribution is on unless the resource switch says otherwise; this switch vetoes every
        // later check in isAdvAttributionEnabled.
        advAttributionEnabled = Utils.getResBoolean(context, advAttributionResKey, true);
        // The stored keyword (the service's own, else the SDK's), else the resource one.
        partnerKeyword = getStoredPartnerKeyword();
        if (partnerKeyword == null) {
            partnerKeyword = ServiceUtils.getStoredPartnerKeyword(context);
        }
        if (partnerKeyword == null) {
            partnerKeyword = Utils.getResString(context, PARTNER_KEYWORD);
        }

        // Components are built only when this callback fires, so until then locationProxy,
        // payloadManager and the handler are null and commands that use them are skipped by their
        // null checks.
        new LatChecker().check(
            this,
            new LatChecker.LatCheckerListener() {
                @Override
                public void onLatInfoReceived(DeviceInfo latInfo) {
                    lastLatInfo = latInfo.toString();
                    initServices(latInfo);
                    fetchConfiguration();
                }
            }
        );
    }

    /**
     * The resource switch decides first, then the configuration's attribution flag, then, with no
     * configuration, the pending request: resource on, configuration null and a request made give
     * true.
     */
    private boolean isAdvAttributionEnabled(ConfigSet configuration) {
        if (!advAttributionEnabled) {
            return false;
        }

        if (configuration != null) {
            return configuration.getAdvAttributionConfig().isEnabled();
        } else {
            return advAttributionRequested;
        }
    }

    private void initServices(DeviceInfo latInfo) {
        // A null latInfo counts as tracking not limited.
        boolean latEnabled = (latInfo != null && latInfo.limitAdTracking);
        Context context = this.getApplicationContext();

        ConfigSet configuration;
        // The stored configuration, else the built-in default.
        if (new ConfigLoader().getCachedConfig(context) != null) {
            ConfigLoader request = new ConfigLoader();
            configuration = request.getCachedConfig(context);
        } else {
            ConfigLoader request = new ConfigLoader();
            configuration = request.loadSeedName();
        }

        if (!latEnabled &&  advAttributionEnabled) {
            // This early handler gets a null Gimbal configuration; reinitWithConfiguration can
            // pass the real one later through reinit.
            advAttributionHandler = new AdvAttributionHandler(context, null, appInBackground);
        }

        locationProxy = new LocationProxy(this.getApplicationContext(), configuration.getLocationConfig());
        locationProxy.init(appInBackground);

        if (advAttributionHandler != null) {
            advAttributionHandler.notifyFromService(ACTION_START_SUPPORT_SERVICE);
        }

        payloadManager = new PayloadManager(context, latInfo, configuration);
        payloadManager.setSessionId(sessionId);

        // isInit forces the update to run and record lastLatEnabled; currentConfiguration is
        // usually still null here, so the attribution check falls back to advAttributionRequested.
        updateAdvAttributionState(latInfo != null && latInfo.limitAdTracking, true);
    }

    private void fetchConfiguration() {
        if (configReinitialized) {
            return;
        }

        // Cancelling any fetch still pending means only the newest request's callback reaches
        // handleConfigurationResult; success and error both go there and it branches on the
        // status.
        cancelConfigurationRequest();

        ConfigRequest request = new ConfigRequest();
        request.partnerKeyword = partnerKeyword;
        request.endpoint = diagnosticsEndpoint;
        pendingConfigRequest = new ConfigLoader();
        pendingConfigRequest.loadConfig(this.getApplicationContext(), null, null, 0, request, new Job.Callback<ConfigResponse, ConfigResponse>() {
            @Override
            public void onSuccess(ConfigResponse configurationResult) {
                pendingConfigRequest = null;
                handleConfigurationResult(configurationResult);
            }

            @Override
            public void onError(ConfigResponse configurationResult) {
                pendingConfigRequest = null;
                handleConfigurationResult(configurationResult);
            }
        });
    }

    private void cancelConfigurationRequest() {
        if (pendingConfigRequest != null) {
            pendingConfigRequest.cancel();
            pendingConfigRequest = null;
        }
    }

    private void handleConfigurationResult(ConfigResponse configurationResult) {
        Context context = this.getApplicationContext();
        long refreshInterval = dayMillis;
        switch (configurationResult.getStatus()) {
            // New settings become current, supply the refresh interval and reinitialise the
            // components.
            case 0:
                ConfigSet configuration = configurationResult.getSettings();
                currentConfiguration = configuration;
                refreshInterval = configuration.getRefreshSettings().getRefreshInterval();
                reinitWithConfiguration(configuration);
                break;
            case 1:
                Logger.logDebug("Configuration has not changed since the last request.");
                // Returns before scheduleConfigurationRefresh and the activation check below.
                return;
            // The cached set, else the built-in one, becomes current and sets the interval, but
            // components are not reinitialised with it; a positive error code is only logged.
            case -1:
                if (configurationResult.getErrorCode() > 0) {
                    Logger.logWarning("Configuration Error: " + configurationResult.getMessage());
                }
                ConfigLoader req = new ConfigLoader();
                if (new ConfigLoader().getCachedConfig(context) != null) {
                    ConfigSet storedConfiguration = req.getCachedConfig(context);
                    currentConfiguration = storedConfiguration;
                    refreshInterval = storedConfiguration.getRefreshSettings().getRefreshInterval();
                } else {
                    ConfigSet defaultConfiguration = req.loadSeedName();
                    currentConfiguration = defaultConfiguration;
                    refreshInterval = defaultConfiguration.getRefreshSettings().getRefreshInterval();
                }
                break;
        }

        scheduleConfigurationRefresh(refreshInterval);
        // Once a stored configuration disables attribution, a pending attribution request is dropped.
        // This matches activateAdvAttribution, which does nothing while such a configuration exists.
        ConfigSet storedConfiguration = new ConfigLoader().getCachedConfig(context);
        if (storedConfiguration != null && !storedConfiguration.getAdvAttributionConfig().isEnabled()) {
            advAttributionRequested = false;
        }

        // A request made before the keyword or the configuration was ready is carried out here
        // once both exist.
        if (partnerKeywordSet && advAttributionRequested) {
            activateAdvAttribution();
        }
    }

    /**
     * Reinitialises the existing payload manager and location proxy. The tracking limit comes from
     * LatChecker.readLatInfo, not a new asynchronous check, and null counts as not limited. When
     * attribution is allowed, a limited state destroys the handler and an unlimited one
     * reinitialises it with the new Gimbal settings or builds it; when attribution is not allowed,
     * any handler is destroyed.
     */
    private void reinitWithConfiguration(ConfigSet configuration) {
        Logger.logDebug("VerveSupportService - Reinitializing Configuration");

        if (payloadManager != null) {
            payloadManager.reInit(configuration);
        }

        if (locationProxy != null) {
            locationProxy.reInit(configuration.getLocationConfig());
        }

        if(isAdvAttributionEnabled(configuration)) {
            boolean latEnabled = false;
            DeviceInfo latInfo = LatChecker.readLatInfo(this.getApplicationContext());
            if (latInfo != null) {
                latEnabled = latInfo.limitAdTracking;
            }
            if(advAttributionHandler != null) {
                if (!latEnabled) {
                    advAttributionHandler.reinit(configuration.getGimbalConfig());
                } else {
                    advAttributionHandler.destroy();
                    advAttributionHandler = null;
                }
            } else if (!latEnabled){
                advAttributionHandler = new AdvAttributionHandler(this.getApplicationContext(), configuration.getGimbalConfig(), appInBackground);
            }
        } else if(advAttributionHandler != null){
            advAttributionHandler.destroy();
            advAttributionHandler = null;
        }
    }

    private void onLatInfoChanged(DeviceInfo latInfo) {
        // Comparing string forms means only a real change reaches the payload manager and the
        // handler state.
        if (!latInfo.toString().equals(lastLatInfo)) {
            lastLatInfo = latInfo.toString();

            if (payloadManager != null) {
                payloadManager.setLatInfo(latInfo);
            }

            updateAdvAttributionState(latInfo.limitAdTracking, false);
        }
    }

    private void updateAdvAttributionState(boolean latEnabled, boolean isInit) {
        if (isInit || lastLatEnabled != latEnabled) {
            lastLatEnabled = latEnabled;

            Context context = getApplicationContext();
            // This fallback only supplies Gimbal settings; the enable check below uses
            // currentConfiguration itself, so with none it falls back to advAttributionRequested.
            // When tracking is not limited but attribution is off, an existing handler is left as
            // it is.
            ConfigSet configuration = (currentConfiguration != null) ? currentConfiguration : new ConfigLoader().loadSeedName();
            if (!latEnabled && isAdvAttributionEnabled(currentConfiguration)) {
                if (advAttributionHandler == null) {
                    advAttributionHandler = new AdvAttributionHandler(context, configuration.getGimbalConfig(), appInBackground);
                }

                if (partnerKeywordSet && advAttributionRequested) {
                    advAttributionHandler.enableGimbal(GimbalSettings.isGimbalEnabled(context));
                }
            } else if (latEnabled) {
                if (advAttributionHandler != null) {
                    advAttributionHandler.destroy();
                }
                advAttributionHandler = null;
            }
        }
    }

    private void handleIntent(Intent intent) {
        // A sticky restart delivers a null intent, and it is treated as a start action.
        if (intent == null) {
            intent = new Intent(ACTION_START_SUPPORT_SERVICE);
        }

        final String action = intent.getAction();

        if (!running && ACTION_START_SUPPORT_SERVICE.equals(action)) {
            running = true;
            Logger.logDebug("VerveSupportService - started");
        }

        // Until the service is marked running, every other action is dropped.
        if (!running) {
            return;
        }

        if (ACTION_START_ADV_ATTRIBUTION.equals(action)) {
            activateAdvAttribution();
        } else if (ACTION_STOP_ADV_ATTRIBUTION.equals(action)) {
            // Stop is ignored until a configuration exists, so advAttributionRequested stays set
            // in that window.
            if (currentConfiguration == null) {
                return;
            }

            advAttributionRequested = false;
            if (advAttributionHandler != null) {
                advAttributionHandler.destroy();
                advAttributionHandler = null;
            }
        } else if (ACTION_START_COLLECT.equals(action) || ACTION_START_DELIVER.equals(action)) {
            final boolean isCollect = ACTION_START_COLLECT.equals(action);
            final String collectName = intent.getStringExtra(COLLECT_NAME);
            // Collect and deliver wait for a fresh tracking-limit check, so the payload manager
            // has the current limit before it acts.
            new LatChecker().check(
                getApplicationContext(),
                new LatChecker.LatCheckerListener() {
                    @Override
                    public void onLatInfoReceived(DeviceInfo latInfo) {
                        onLatInfoChanged(latInfo);

                        if (payloadManager != null) {
                            if (isCollect) {
                                payloadManager.startCollect(collectName);
                            } else {
                                payloadManager.onDeliverCommand();
                            }
                        }
                    }
                }
            );
        } else if (ACTION_START_LOCATION_REQUEST.equals(action)) {
            refreshLatInfo();
            if (locationProxy != null) {
                locationProxy.onLocationRequestCommand();
            }
        } else if (ACTION_REQUEST_CONFIGURATION.equals(action)) {
            fetchConfiguration();
        } else if (advAttributionHandler != null) {
            advAttributionHandler.notifyFromService(action);
        }
    }

    /**
     * A stored configuration that disables attribution cancels the request. Otherwise the request is recorded, and a fresh
     * handler is built only when a configuration exists, attribution is enabled and a keyword is
     * set.
     */
    private void activateAdvAttribution() {
        ConfigSet storedConfiguration = new ConfigLoader().getCachedConfig(getApplicationContext());
        if(storedConfiguration != null && !storedConfiguration.getAdvAttributionConfig().isEnabled()) {
            advAttributionRequested = false;
            return;
        }

        advAttributionRequested = true;
        if (currentConfiguration == null) {
            return;
        }

        if (!isAdvAttributionEnabled(currentConfiguration) || !partnerKeywordSet) {
            return;
        }

        Context applicationContext = getApplicationContext();
        // The old handler is replaced so the new one starts from currentConfiguration's Gimbal
        // settings; Gimbal is enabled here from isGimbalEnabledFromApp, while
        // updateAdvAttributionState uses isGimbalEnabled.
        if (advAttributionHandler != null) {
            advAttributionHandler.destroy();
            advAttributionHandler = null;
        }

        advAttributionHandler = new AdvAttributionHandler(applicationContext, currentConfiguration.getGimbalConfig(), appInBackground);
        advAttributionHandler.enableGimbal(GimbalSettings.isGimbalEnabledFromApp(applicationContext));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_STICKY asks the system to restart the service after it is killed, which arrives as
        // the null intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logDebug("VerveSupportService - destroyed");

        // running is static, so isRunning turns false for every caller.
        running = false;

        stopRepeatHandler();

        if (pendingConfigRequest != null) {
            pendingConfigRequest.cancel();
            pendingConfigRequest = null;
        }

        if (locationProxy != null){
            locationProxy.clear();
        }
        locationProxy = null;

        if (payloadManager != null) {
            payloadManager.clear();
        }
        payloadManager = null;

        if (advAttributionHandler != null){
            advAttributionHandler.destroy();
        }

        SupportServiceUtils.broadcastLocal(getApplicationContext(), "ADV_ATTRIBUTION_DISABLED");
    }

    private class LatRefreshHandler extends VerveHandler {
        @Override
        public void execute() {
            // Each repeat, at the period given to repeatDelayed in setAppInBackground, runs a
            // tracking-limit check.
            refreshLatInfo();
        }
    }

    /**
     * A call with the unchanged state does nothing. Going to background sets the session id to "0"
     * and starts the five-minute recheck, stopping any earlier one first so only one repeats;
     * coming to the foreground stops it, starts a new session id and checks the limit once.
     */
    public void setAppInBackground(boolean inBackground) {
        if (appInBackground != inBackground) {
            appInBackground = inBackground;
            if (appInBackground) {
                resetSessionId();
                stopRepeatHandler();
                refreshHandler = new LatRefreshHandler();
                refreshHandler.repeatDelayed(fiveMinutesMillis);
            } else {
                stopRepeatHandler();
                refreshSessionId();
                refreshLatInfo();
            }

            if (advAttributionHandler != null){
                advAttributionHandler.setAppInBackground(appInBackground);
            }

            if (locationProxy != null){
                locationProxy.setBackgroundMode(appInBackground);
            }
        }
    }

    private void refreshSessionId() {
        // Whole seconds since the epoch: 1,234,567 ms gives "1234".
        sessionId = String.valueOf(System.currentTimeMillis() / 1000);
        if (payloadManager != null) {
            payloadManager.setSessionId(sessionId);
        }
    }

    private void resetSessionId() {
        sessionId = "0";
        if (payloadManager != null) {
            payloadManager.setSessionId(sessionId);
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * An empty keyword is ignored. A new keyword is stored and a fetch started; an unchanged one
     * starts a fetch only while no configuration is cached. partnerKeywordSet is set only here, so
     * a keyword read in onCreate does not meet the checks in activateAdvAttribution and
     * handleConfigurationResult.
     */
    void setPartnerKeyword(String partnerKeyword) {
        if(TextUtils.isEmpty(partnerKeyword)) {
            Logger.logDebug("Partner keyword is empty");
            return;
        }

        partnerKeywordSet = true;
        boolean keywordChanged = this.partnerKeyword == null || !this.partnerKeyword.equals(partnerKeyword);
        if (keywordChanged) {
            this.partnerKeyword = partnerKeyword;
            storePartnerKeyword(partnerKeyword);
            fetchConfiguration();
        } else if (new ConfigLoader().getCachedConfig(this.getApplicationContext()) == null) {
            fetchConfiguration();
        }
    }

    void setDiagnosticsEndpoint(String endpoint) {
        this.diagnosticsEndpoint = endpoint;
    }

    public String getDiagnosticsConfigEndpoint() {
        // The SDK's admin store (the configuration endpoint setting).
        return VerveAdSDK.getSettingsStore(this).getEndpointSettings(this).getEndpoint();
    }


    private void scheduleConfigurationRefresh(long intervalMs) {
        // The previous PendingIntent is passed in and the returned one kept; it fires
        // ACTION_REQUEST_CONFIGURATION, which handleIntent turns into fetchConfiguration.
        refreshAlarmIntent = ScheduleHelper.scheduleEvent(this.getApplicationContext(), refreshAlarmIntent, intervalMs, ACTION_REQUEST_CONFIGURATION, 40000);
    }

    private String getStoredPartnerKeyword() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(settingsPrefsName,
                Context.MODE_PRIVATE);
        // Null when nothing was stored, which lets onCreate try its other sources.
        return prefs.getString(PARTNER_KEYWORD, null);
    }

    private void storePartnerKeyword(String partnerKeyword) {
        if (TextUtils.isEmpty(partnerKeyword)) {
            return;
        }
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(settingsPrefsName,
                Context.MODE_PRIVATE).edit();
        
        editor.putString(PARTNER_KEYWORD, partnerKeyword);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    void onConfigurationAvailable(ConfigSet configuration) {
        // Acts only with debug logging on and both components built; applying sets
        // configReinitialized, which stops later fetches.
        if (Logger.isDebugEnabled()) {
            if (payloadManager != null && locationProxy != null) {
                Logger.logDebug("New Configuration accepted, re-initializing.");
                configReinitialized = true;
                reinitWithConfiguration(configuration);
            } else {
                Logger.logDebug("Service not ready yet, please try again later.");
            }
        }
    }

    private void refreshLatInfo() {
        // A call made while a check is pending is dropped rather than queued.
        if (!latCheckInProgress) {
            latCheckInProgress = true;

            new LatChecker().check(
                getApplicationContext(),
                new LatChecker.LatCheckerListener() {
                    @Override
                    public void onLatInfoReceived(DeviceInfo latInfo) {
                        latCheckInProgress = false;
                        onLatInfoChanged(latInfo);
                    }
                }
            );
        }
    }

    private void stopRepeatHandler() {
        // Stopping and nulling the handler lets setAppInBackground start a fresh one without two
        // repeating at once.
        if (refreshHandler != null) {
            refreshHandler.stopRepeat();
            refreshHandler = null;
        }
    }
}
