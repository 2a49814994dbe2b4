package com.garrotor.advert;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.moat.analytics.mobile.vrv.MoatAnalytics;
import com.moat.analytics.mobile.vrv.MoatOptions;
import com.garrotor.advert.appinfo.AppInfoReporter;
import com.garrotor.advert.appinfo.SendCallback;
import com.garrotor.advert.collector.DataSync;
import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.config.MoatConfig;
import com.garrotor.advert.config.AnalyticsAppDetailsConfig;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.permissions.PermissionType;
import com.garrotor.advert.permissions.PermissionUtils;
import com.garrotor.advert.prefs.AnalyticsData;
import com.garrotor.advert.prefs.AnalyticsSettings;
import com.garrotor.advert.prefs.ConfigurationRequestSettings;
import com.garrotor.advert.prefs.PrefsStore;

/**
 * Base for the SDK state machine. Messages run on the private looper thread from
 * MessageLooperBase, and subclasses supply the lifecycle hooks. Fields marked volatile are also
 * read and written from receivers and background tasks.
 */
abstract class AdSdkBase extends MessageLooperBase {
  protected Application app;
  volatile boolean active = true;
  volatile boolean loading;
  private volatile boolean fineLocation;
  private volatile BroadcastReceiver permissionReceiver;
  private boolean permissionRequesting, locationEnabled;
  private long lastPermissionRequestTime;
  protected volatile String partnerKeyword;
  private volatile LocationProviderReceiver locationReceiver;
  private RepeatingTask providerListener;
  private volatile boolean initializing;

  AdSdkBase(Application application) {
    app = application;
  }

  protected ConfigSet getConfig(Context context) {
    return VerveAdSDK.getConfig(context);
  }

  abstract void onPermissionChanged(boolean denied);

  protected abstract void onLocationReady();

  protected abstract void onActivate();

  protected abstract void onStop();

  protected abstract void refreshState();

  protected abstract void onRelease();

  protected abstract void onResume();

  /**
   * If VerveAdSDK.instance() throws, this checks whether the SDK was set up before. If it was, it
   * reads the on/off flag and the stored partner keyword off this thread, initializes the SDK,
   * then posts MSG_INIT. When isInitialized reports false, nothing is posted and the callback is
   * never invoked.
   */
  public void initialize(@NonNull final InitCallback callback) {
    locationEnabled = AdUtils.isLocationAvailable(app);
    try {
      VerveAdSDK.instance();
      postInit(callback);
    } catch (Exception e) {
      VerveAdSDK.isInitialized(app, new VerveAdSDK.IsInitializedCallback() {
        @Override
        public void onResult(final boolean initialized) {
          if (initialized) {
            new BackgroundTasks().fetchAsync(new BackgroundTasks.ResultProvider<String>() {
              // Set in compute() so that onResult() can pass it on as 1 or 0.
              private boolean enabled;

              @Override
              public String compute() {
                enabled = VerveAdSDK.isOn(app);
                return ServiceUtils.getStoredPartnerKeyword(app);
              }

              @Override
              public void onResult(@Nullable String result) {
                VerveAdSDK.initialize(app, result, enabled ? 1 : 0, new VerveAdSDK.InitializationListener() {
                  @Override
                  public void onInitialized(VerveAdSDK sdk) {
                    postInit(callback);
                  }
                });
              }
            });
          }
        }
      });
    }
  }

  /**
   * loading stays true until the timestamp write has run. The write is skipped when there is no
   * store or no sequence settings.
   */
  protected void recordCheckTime() {
    new BackgroundTasks().runVoidAsync(new BackgroundTasks.ValueCallback<Void>() {
      @Override
      public void doWork(Void v) {
        PrefsStore prefsStore = VerveAdSDK.getSettingsStore(app);
        if (prefsStore != null) {
          ConfigurationRequestSettings settings = prefsStore.getSequenceSettings(app);
          if (settings != null) {
            settings.getEditor(app).setLastCheckTime(System.currentTimeMillis()).commit();
          }
        }
      }

      @Override
      public void onDone() {
        loading = false;
      }
    });
  }

  /**
   * The initializing flag allows only one job at a time; synchronized makes the check-and-set
   * atomic. The flag is cleared before onLocationReady(), so that hook may start another job.
   */
  protected synchronized void requestPermissions() {
    if (!initializing) {
      initializing = true;
      new JobRunner(app, new Job.FinishListener() {
        @Override
        public void onFinished(boolean success) {
          initializing = false;
          onLocationReady();
        }
      }).scheduleJobNow(1001);
    }
  }

  /**
   * Only on API 23 and above. Registration happens on a background thread, and the null check
   * keeps repeated calls to a single receiver.
   */
  private void registerPermissionReceiver() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      AdUtils.runInBackground(new Runnable() {
        @Override
        public void run() {
          if (permissionReceiver == null) {
            permissionReceiver = new BroadcastReceiver() {
              @Override
              public void onReceive(Context context, Intent intent) {
                int request = intent.getIntExtra(
                    "RequestPermissionActivity.BroadCast.RequestCode", 0
                );
                boolean result = intent.getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false);
                // 60000 is the request code used for the location permission request
                if (request == 60000) {
                  // A granted result alone is not enough; location availability is checked again
                  // before starting the job.
                  locationEnabled = AdUtils.isLocationAvailable(context);
                  if (result && locationEnabled) {
                    requestPermissions();
                  }
                  // This time gates setActive(), which will not prompt again within 1000 ms.
                  // Clearing the flag lets a new prompt start.
                  lastPermissionRequestTime = System.currentTimeMillis();
                  permissionRequesting = false;
                }
              }
            };
            LocalBroadcastManager.getInstance(app).registerReceiver(
                permissionReceiver, new IntentFilter("RequestPermissionActivity.Broadcast")
            );
          }
        }
      });
    }
  }

  /**
   * Same API guard as registration, since the receiver only exists on API 23 and above.
   */
  private void unregisterPermissionReceiver() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionReceiver != null) {
      LocalBroadcastManager.getInstance(app.getApplicationContext()).unregisterReceiver(permissionReceiver);
      permissionReceiver = null;
    }
  }

  /**
   * Every call creates and registers a new receiver and replaces the field, with no null check.
   */
  private void registerLocationReceiver() {
    AdUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        locationReceiver = new LocationProviderReceiver();
        app.registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
      }
    });
  }

  private void unregisterLocationReceiver() {
    if (locationReceiver != null) {
      app.unregisterReceiver(locationReceiver);
      locationReceiver = null;
    }
  }

  /**
   * Result is delivered on the given looper. The looper reference is dropped just before onSuccess
   * or onFailure runs.
   */
  abstract static class InitCallback {
    private Looper looper;

    InitCallback(Looper l) {
      looper = l;
    }

    abstract void onSuccess();

    abstract void onFailure();
  }

  /**
   * A null or empty keyword logs an error and keeps the current one. The override is logged as
   * info even when unchanged. Only a different value is stored, in the background.
   */
  void setPartnerKeyword(@Nullable String keyword) {
    Context context = AdUtils.getSdkContext();
    if (TextUtils.isEmpty(keyword)) {
      if (context != null) {
        VerveLog.error(context.getString(R.string
                .error_supportService_partnerKeywordEmpty
        ));
      }
      return;
    }
    if (context != null) {
      VerveLog.info(context.getString(R.string.info_supportService_partnerKeywordOverridden, keyword));
    }
    boolean changed = partnerKeyword == null || !partnerKeyword.equals(keyword);
    if (changed) {
      partnerKeyword = keyword;
      new BackgroundTasks().runAsync(keyword, new BackgroundTasks.ValueCallback<String>() {
            @Override
            public void doWork(String keyword) {
              ServiceUtils.storePartnerKeyword(app, keyword);
            }
          }
      );
      VerveLog.info("Partner keyword overridden: " + keyword);
    }
  }

  /**
   * Order matters: the receivers are unregistered through app, so app is cleared last. After
   * quitLooper() the handler is null and every post method drops its message.
   */
  public final void shutdown() {
    onStop();
    unregisterLocationReceiver();
    unregisterPermissionReceiver();
    quitLooper();
    app = null;
  }

  /**
   * Runs on the looper thread. Unknown message codes are ignored.
   */
  @Override
  protected void dispatchMessage(Message msg) {
    switch (msg.what) {
      case MSG_INIT:
        handleInit((InitCallback) msg.obj);
        break;
      case MSG_TIME:
        onTick((Long) msg.obj);
        break;
      case MSG_STATE:
        setActive(msg.arg1 > 0);
        break;
      case MSG_REFRESH:
        onRefresh();
        break;
    }
  }

  private static final int MSG_INIT = 1;
  private static final int MSG_TIME = 2;
  private static final int MSG_REFRESH = 3;
  private static final int MSG_STATE = 4;

  /**
   * Dropped silently when the handler is null, either because the thread never started or after
   * shutdown().
   */
  private void postInit(@NonNull InitCallback callback) {
    if (handler != null) {
      Message msg = handler.obtainMessage();
      msg.what = MSG_INIT;
      msg.obj = callback;
      handler.sendMessage(msg);
    }
  }

  void postTime(long time) {
    if (handler != null) {
      Message msg = handler.obtainMessage();
      msg.what = MSG_TIME;
      // Boxed to Long here; dispatchMessage unboxes it for onTick().
      msg.obj = time;
      handler.sendMessage(msg);
    }
  }

  void postRefresh() {
    if (handler != null) {
      handler.sendEmptyMessage(MSG_REFRESH);
    }
  }

  void postPermissionState(boolean state) {
    if (handler != null) {
      Message msg = handler.obtainMessage();
      msg.what = MSG_STATE;
      // Encoded as 1 or 0; dispatchMessage treats any arg1 > 0 as true.
      msg.arg1 = (state ? 1 : 0);
      handler.sendMessage(msg);
    }
  }

  /**
   * While the SDK is off, only onFailure is delivered and no receivers are registered.
   * refreshState() runs once before and once after the stored partner keyword is loaded. Config
   * sync and Moat start only when no config refresh is due.
   */
  @WorkerThread
  private void handleInit(@Nullable final InitCallback callback) {
    if (!VerveAdSDK.isOn(app)) {
      if (callback != null) {
        new Handler(callback.looper).post(new Runnable() {
          @Override
          public void run() {
            if (callback != null) {
              callback.looper = null;
              callback.onFailure();
            }
          }
        });
      }
      return;
    } else {
      fineLocation = PermissionUtils.isFineLocationDeclared(app);
    }
    registerPermissionReceiver();
    refreshState();
    partnerKeyword = ServiceUtils.getStoredPartnerKeyword(app);
    refreshState();
    registerLocationReceiver();
    ConfigSet config = getConfig(app);
    if (!AdUtils.isRefreshDue(app, config)) {
      syncAdvertisingState(app, config.getAppInfoConfig());
      initMoat(app, config.getMoatConfig());
    }
    if (callback != null) {
      new Handler(callback.looper).post(new Runnable() {
        @Override
        public void run() {
          if (callback != null) {
            callback.looper = null;
            callback.onSuccess();
          }
        }
      });
    }
  }

  @WorkerThread
  protected void onTick(long time) {
  }

  @WorkerThread
  protected void onRefresh() {
  }

  /**
   * Runs in the background. Any Throwable from Moat startup, linkage errors included, is logged
   * and swallowed.
   */
  static void initMoat(@NonNull final Application app, @NonNull final MoatConfig config) {
    AdUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        if (config.isMoat()) {
          try {
            MoatOptions options = new MoatOptions();
            options.loggingEnabled = false;
            options.disableAdIdCollection = true;
            options.disableLocationServices = true;
            MoatAnalytics.getInstance().start(options, app);
          } catch (Throwable e) {
            VerveLog.warn("initMoat, e: " + e.getMessage());
          }
        }
      }
    });
  }

  /**
   * Debounces provider changes: each broadcast within 2000 ms restarts the task, so only the state
   * after a burst is checked. Location turning off clears stored data and calls onActivate().
   * Turning on starts the permissions job unless one is running.
   */
  private class LocationProviderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
      if (intent != null && LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
        if (providerListener == null) {
          providerListener = new RepeatingTask() {
            @Override
            public void onTick() {
              boolean enabled = AdUtils.isLocationAvailable(context);
              if (locationEnabled != enabled) {
                locationEnabled = enabled;
                if (!locationEnabled) {
                  DataSync.clearStoredData(context);
                  onActivate();
                } else {
                  if (!initializing) {
                    requestPermissions();
                  }
                }
              }
              // Cleared after the tick so the next broadcast builds a fresh task.
              providerListener = null;
            }
          };
        } else {
          providerListener.stop();
        }
        providerListener.startOnce(2000);
      }
    }
  }

  /**
   * A fetch runs when a failure timestamp is stored and retries remain, when no version is stored
   * (-1), or when the app version code has risen. Retry counts 0 through 4 pass canRetry, so the
   * timestamp path fetches at most five times. The version code is written before fetching so the
   * same version does not trigger another fetch.
   */
  static synchronized void syncAdvertisingState(@NonNull final Context context, @NonNull AnalyticsAppDetailsConfig config) {
    if (config.isEnabled()) {
      int currentVersion = AdUtils.getAppVersionCode(context);
      int latestVersion = -1;
      long analyticsTs = 0;
      int retryCount = 0;
      AnalyticsSettings analyticsSettings = getStateStore(context);
      if (analyticsSettings != null) {
        latestVersion = analyticsSettings.getAppVersionCode();
        analyticsTs = analyticsSettings.getTimestamp();
        retryCount = analyticsSettings.getRetryCount();
      }
      final boolean canRetry = retryCount <= 4;
      final int retries = retryCount;
      final boolean hasTimestamp = analyticsTs > 0;
      if (hasTimestamp && canRetry || latestVersion == -1 || currentVersion > latestVersion) {
        if (analyticsSettings != null) {
          analyticsSettings.getData(context).setAppVersionCode(currentVersion).commit();
        }
        AppInfoReporter.send(context, 0, new SendCallback() {
          @Override
          public void onResult(final boolean success) {
            if (context != null) {
              new BackgroundTasks().runAsync(context, new BackgroundTasks.ValueCallback<Context>() {
                @Override
                public void doWork(Context context) {
                  if (context != null && (canRetry || !hasTimestamp || success)) {
                    AnalyticsSettings analyticsSettings = getStateStore(context);
                    if (analyticsSettings != null) {
                      boolean changed = false;
                      AnalyticsData data = analyticsSettings.getData(context);
                      if (!hasTimestamp) {
                        changed = true;
                        // Seconds since the epoch on failure. On success 0 is written, which
                        // counts as "no timestamp" next time.
                        data.setTimestamp(success ? 0L : System.currentTimeMillis() / 1000L);
                      }
                      if (canRetry) {
                        data.setRetryCount(retries + 1);
                        changed = true;
                      }
                      if (changed) {
                        data.commit();
                      }
                    }
                  }
                }
              });
            }
          }
        });
      }
    }
  }

  @Nullable
  private static synchronized AnalyticsSettings getStateStore(@NonNull Context context) {
    AnalyticsSettings result = null;
    PrefsStore prefsStore = VerveAdSDK.getSettingsStore(context);
    if (prefsStore != null) {
      result = prefsStore.getAnalyticsSettings(context);
    }
    return result;
  }

  /**
   * Acts only on a change. When becoming inactive, a location prompt needs the permission to be
   * missing, the SDK to allow prompting, no prompt in flight, and the last one ended over 1000 ms
   * ago. If the SDK instance is unavailable, no prompt is made.
   */
  @WorkerThread
  private void setActive(boolean state) {
    if (active == state) {
      return;
    }
    active = state;
    if (active) {
      onResume();
      onActivate();
    } else {
      onPermissionChanged(AdUtils.isRefreshDue(app, getConfig(app)));
      boolean hasLocation = fineLocation ? PermissionUtils.hasFineLocation(app) : PermissionUtils.hasCoarseLocation(app);
      boolean requestable = false;
      try {
        requestable = VerveAdSDK.instance().shouldRequestPermissions(app);
      } catch (Exception e) {
      }
      if (!hasLocation && requestable) {
        if (!permissionRequesting) {
          // lastPermissionRequestTime starts at 0, so the first prompt always passes this check.
          if (System.currentTimeMillis() - 1000 > lastPermissionRequestTime) {
            permissionRequesting = true;
            requestLocationPermission();
          }
        }
      } else if (!initializing) {
        if (hasLocation) {
          if (AdUtils.isLocationAvailable(app)) {
            requestPermissions();
          }
        }
      }
    }
  }

  /**
   * Asks for fine or coarse location to match the manifest check made in handleInit. Code 60000
   * must match the check in the permission receiver.
   */
  @WorkerThread
  protected void requestLocationPermission() {
    AdUtils.runInBackground(new Runnable() {
      @Override
      public void run() {
        PermissionUtils.requestPermission(app, (fineLocation ? PermissionType.FINE_LOCATION : PermissionType.COARSE_LOCATION
        ), 60000
        );
      }
    });
  }
}
