/*
 * Plans and registers the SDK's delayed background jobs, each keyed by an integer id: 1000, 1001
 * and the ad trigger ids 2000 to 2009. updateJobs cancels every id, lets chooseJobId and
 * getJobDelay pick the one job with the smallest positive delay, and registers it with
 * JobScheduler or an exact AlarmManager alarm as AdUtils.useJobScheduler decides. In mute mode it
 * instead starts an in-process task held in pendingRequest. applyChanges diffs two configs into
 * change codes, applies side effects such as log level, mode and endpoint updates, and stores
 * per-job next-event delays in payload manager settings.
 */
package com.garrotor.advert;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.WorkerThread;

import com.garrotor.advert.config.ConfigSet;
import com.garrotor.advert.config.LocationConfig;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.location.LocationService;
import com.garrotor.advert.permissions.PermissionUtils;
import com.garrotor.advert.prefs.LocationHandlerData;
import com.garrotor.advert.prefs.LocationHandlerSettings;
import com.garrotor.advert.prefs.PayloadManagerEditorImpl;
import com.garrotor.advert.prefs.PayloadManagerSettings;
import com.garrotor.advert.prefs.PrefsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Class handling the scheduling of jobs
 */
public final class AdJobScheduler {
    /**
     * The single in-process task used in mute mode; it is read and written only inside runnables
     * handed to AdUtils.runOnMainThread, and starting a new one cancels the old one first.
     */
    private static AdRequestTask pendingRequest;

    /**
     * Mute mode returns before any scheduling; an id of -1 still reaches the chosen backend, which
     * drops it there.
     */
    public static void scheduleJob(@NonNull Context context, boolean isMuteMode, final int jobId, final long jobLatency) {
        if (isMuteMode) {
            return;
        }
        final boolean shouldUseJopServiceScheduler = AdUtils.useJobScheduler(context);
        if (shouldUseJopServiceScheduler) {
            JobServiceScheduler.scheduleJobInfo(context, jobId, jobLatency);
        } else {
            AlarmScheduler.scheduleAlarm(context, jobId, jobLatency);
        }
    }

    /**
     * Registers jobs with the platform JobScheduler, each targeting VerveSupportJobService.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static class JobServiceScheduler {
        private static void scheduleJobInfo(@NonNull Context context, final int jobId, long jobLatency) {
            if (jobId == -1) {
                return;
            }
            // Persistence across reboot is requested only when RECEIVE_BOOT_COMPLETED is held,
            // since the platform rejects persisted jobs without that permission.
            boolean requirePersist = PermissionUtils.hasPermission(context, "android.permission.RECEIVE_BOOT_COMPLETED");
            // Minimum latency and override deadline are both jobLatency, so the job becomes
            // runnable after that delay and is forced to run then even if the network requirement
            // is not met.
            JobInfo jobInfo = new JobInfo.Builder(jobId, new ComponentName(context, VerveSupportJobService.class))
                    .setOverrideDeadline(jobLatency)
                    .setMinimumLatency(jobLatency)
                    .setPersisted(requirePersist)
                    .setRequiresDeviceIdle(false)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) {
                // Any job already registered under this id is cancelled so the new JobInfo
                // replaces it.
                js.cancel(jobId);
                final int result = js.schedule(jobInfo);
                if (result != JobScheduler.RESULT_SUCCESS) {
                }
            }
        }

        /**
         * Computes mute mode and delay from the config, then goes back through scheduleJob, which
         * makes the backend choice again.
         */
        private static void scheduleAdJob(@NonNull Context c, ConfigSet config, int jobId) {
            boolean isMuteMode = AdUtils.isMuteMode(c, config);
            long jobLatency = getJobDelay(c, config, jobId);
            scheduleJob(c, isMuteMode, jobId, jobLatency);
        }

        private static void cancelJobs(@NonNull Context context, @NonNull List<Integer> jobIds) {
            if (jobIds.isEmpty()) {
                return;
            }
            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) {
                for (Integer jobId : jobIds) {
                    js.cancel(jobId);
                }
            }
        }
    }

    /**
     * Fallback backend that fires VerveSupportReceiver broadcasts through AlarmManager.
     */
    private static class AlarmScheduler {
        private static void scheduleAlarm(@NonNull Context context, final int jobId, long jobLatency) {
            if (jobId == -1) {
                return;
            }
            setAlarm(context, jobId, jobLatency);
        }

        /**
         * Differs from scheduleAlarm only in deriving the delay from the config with getJobDelay.
         */
        private static void scheduleAlarmForAd(@NonNull Context context, ConfigSet config, int jobId) {
            if (jobId == -1) {
                return;
            }
            long jobLatency = getJobDelay(context, config, jobId);
            setAlarm(context, jobId, jobLatency);

        }

        private static void cancelAlarms(@NonNull Context context, @NonNull List<Integer> jobIds) {
            if (jobIds.isEmpty()) {
                return;
            }
            for (Integer jobId : jobIds) {
                cancelAlarm(context, jobId);
            }

        }

        /**
         * Returns true only when a PendingIntent was created and handed to AlarmManager; a missing
         * AlarmManager or any exception gives false.
         */
        private static boolean setAlarm(Context context, final int jobId, long jobLatency) {
            // Alarms are never set sooner than 5 seconds ahead.
            final long threshold = 5000;
            // For example 1200 becomes 5000, as does the -1 that getJobDelay returns for an
            // unknown id, while 60000 stays as it is.
            if (jobLatency < threshold) {
                jobLatency = threshold;
            }
            PendingIntent pendingIntent = null;
            try {
                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmMgr != null) {

                    final Intent intent = new Intent(context, VerveSupportReceiver.class);
                    // The action carries the job id and the request code is the id, so each job
                    // gets its own PendingIntent; parseJobId recovers the id from this action
                    // string.
                    intent.setAction("verve_job_" + jobId);
                    intent.putExtra("sign", AdJobScheduler.class.getCanonicalName());
                    // Any earlier alarm for the same id is cancelled first, so each id has at most
                    // one pending alarm.
                    cancelAlarm(context, jobId);
                    pendingIntent = PendingIntent.getBroadcast(context, jobId, intent, PendingIntent.FLAG_IMMUTABLE);
                    // Elapsed-realtime time keeps the delay independent of wall-clock changes, and
                    // the WAKEUP type wakes the device to deliver it; setExact is used from KitKat
                    // on because plain set() became inexact there.
                    long alarmTime = SystemClock.elapsedRealtime() + jobLatency;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);
                    } else {
                        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);
                    }
                }
            } catch (Exception erx) {
                return false;
            }
            return pendingIntent != null;
        }

        /**
         * Rebuilds an Intent with the same component, action and request code as setAlarm so the
         * PendingIntent matches the registered one; extras are not part of that match. Failures
         * are ignored.
         */
        private static void cancelAlarm(@NonNull Context context, int jobId) {
            try {
                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmMgr != null) {
                    Intent intent = new Intent(context, VerveSupportReceiver.class);
                    intent.setAction("verve_job_" + jobId);
                    intent.putExtra("sign", AdJobScheduler.class.getCanonicalName());
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, jobId, intent, PendingIntent.FLAG_IMMUTABLE);
                    alarmMgr.cancel(pendingIntent);
                }
            } catch (Exception err) {
            }
        }
    }


    /**
     * Computes the delay in milliseconds for one job id from the config and, for 1001 and 2009,
     * also from stored payload manager settings.
     */
    static long getJobDelay(@NonNull Context context, @NonNull ConfigSet config, int jobId) {
        // Returns -1 for an unknown job id

        long jobLatency = -1;
        switch (jobId) {
            case 1000:
                jobLatency = config.getActivityInitTrigger().getDelay();
                break;
            case 1001:
                // The stored next-event delay for 1001 stays -1 when no settings store or settings
                // exist, so it matters only when it exceeds the config value.
                long delay = -1;
                PrefsStore p = VerveAdSDK.getSettingsStore(context);
                if (p != null) {
                    PayloadManagerSettings settings = p.getPayloadManagerSettings(context);
                    if (settings != null) {
                        delay = settings.getNextEventDelay(1001);
                    }
                }

                boolean settingsAreEmpty = SdkStatusChecker.areSettingsEmpty();
                float batteryLevel = AdUtils.getBatteryLevelFloat(context);
                float batteryLevelThreshold = config.getWifiTrigger().getBatteryThreshold();
                LocationConfig f = config.getPrivacyFlags();
                // Strictly above the threshold picks the AboveThreshold variants: a battery level
                // of 0.8 against a threshold of 0.5 uses them, while exactly 0.5 uses the plain
                // delays. Whether settings are empty then picks the initial pair or the regular
                // pair.
                boolean useEmergencyDelay = batteryLevel > batteryLevelThreshold;
                if (settingsAreEmpty) {
                    jobLatency = useEmergencyDelay ? f.getInitialScriptDelayAboveThreshold() : f.getInitialScriptDelay();
                } else {
                    jobLatency = useEmergencyDelay ? f.getScriptDelayAboveThreshold() : f.getScriptDelay();
                }

                // The larger of the stored and config delays wins: stored 60000 over a config
                // 30000 gives 60000, while a stored -1 keeps the config value.
                if (delay > jobLatency) {
                    jobLatency = delay;
                }
                break;
            case 2000:
                jobLatency = config.getWifiTrigger().getDelay();
                break;
            case 2001:
                jobLatency = config.getCellularTrigger().getDelay();
                break;
            case 2002:
                jobLatency = config.getGeofenceLingerTrigger().getDelay();
                break;
            case 2003:
                jobLatency = config.getGeofencePointTrigger().getDelay();
                break;
            case 2004:
                jobLatency = config.getGeofenceSimpleTrigger().getDelay();
                break;
            case 2005:
                jobLatency = config.getBluetoothTrigger().getDelay();
                break;
            case 2006:
                jobLatency = config.getGeofenceExitTrigger().getDelay();
                break;
            case 2007:
                jobLatency = config.getScreenOnTrigger().getDelay();
                break;
            case 2008:
                jobLatency = config.getVisitOnExitTrigger().getDelay();
                break;
            case 2009:
                final PrefsStore prefsStore = VerveAdSDK.getSettingsStore(context);
                PayloadManagerSettings settings = null;
                if (prefsStore != null) {
                    settings = prefsStore.getPayloadManagerSettings(context);
                }
                // The silence job starts from the base silence delay, which resolveLatency may
                // swap for the extended one.
                long baseDelay = config.getTriggers().getSilenceDelay();
                jobLatency = resolveLatency(settings, config, baseDelay);
                break;

            default:
                break;
        }
        return jobLatency;
    }

    /**
     * Any nonzero delivery fail count selects the extended silence delay; null settings or a count
     * of zero keep the given default.
     */
    private static long resolveLatency(@Nullable PayloadManagerSettings settings, @NonNull ConfigSet config, long default_) {
        long result = default_;
        if (settings != null) {
            if (settings.getDeliveryFailCount() != 0) {
                result = config.getTriggers().getExtendedSilenceDelay();
            }
        }
        return result;
    }

    /**
     * Arrays.asList gives a fixed-size list, so callers cannot add or remove ids from it.
     */
    public static List<Integer> getAdJobIds() {
        return Arrays.asList(
                2000,
                2001,
                2002,
                2003,
                2004,
                2005,
                2006,
                2007,
                2008,
                2009
        );
    }

    /**
     * An ad trigger counts as ready when it is enabled and its delay is positive; 2009 instead
     * uses the visit-on-silence check, and any other id gives false.
     */
    static boolean isTriggerReady(@NonNull ConfigSet config, @IntRange(from = 2000L, to = 2009L) int jobId) {
        boolean result = false;
        switch (jobId) {
            case 2000:
                result = config.getTriggers().wifi.isEnabled() && config.getWifiTrigger().getDelay() > 0;
                break;
            case 2001:
                result = config.getTriggers().cellular.isEnabled() && config.getCellularTrigger().getDelay() > 0;
                break;
            case 2002:
                result = config.getTriggers().geofenceLinger.isEnabled() && config.getGeofenceLingerTrigger().getDelay() > 0;
                break;
            case 2003:
                result = config.getTriggers().geofencePoint.isEnabled() && config.getGeofencePointTrigger().getDelay() > 0;
                break;
            case 2004:
                result = config.getTriggers().geofenceSimple.isEnabled() && config.getGeofenceSimpleTrigger().getDelay() > 0;
                break;
            case 2005:
                result = config.getTriggers().bluetooth.isEnabled() && config.getBluetoothTrigger().getDelay() > 0;
                break;
            case 2006:
                result = config.getTriggers().geofenceExit.isEnabled() && config.getGeofenceExitTrigger().getDelay() > 0;
                break;
            case 2007:
                result = config.getTriggers().screenOn.isEnabled() && config.getScreenOnTrigger().getDelay() > 0;
                break;
            case 2008:
                result = config.getTriggers().visitOnExit.isEnabled() && config.getVisitOnExitTrigger().getDelay() > 0;
                break;
            case 2009:
                result = config.getTriggers().isVisitOnSilenceReady(config.getVisitConfig().getSilenceSettings());
                break;
            default:
                break;
        }
        return result;
    }

    static boolean isAdJobId(int jobId) {
        return (jobId >= 2000) && (jobId <= 2009);
    }

    /**
     * Builds a new mutable list on each call, which chooseJobId needs because it removes ids from
     * the result.
     */
    static List<Integer> allJobIds() {
        List<Integer> result = new ArrayList<>();
        result.add(1000);
        result.add(1001);
        result.add(2000);
        result.add(2001);
        result.add(2002);
        result.add(2003);
        result.add(2004);
        result.add(2005);
        result.add(2006);
        result.add(2007);
        result.add(2008);
        result.add(2009);
        return result;
    }

    /**
     * Cancelling first clears the current backend and the in-process task, so after rescheduling
     * at most one of these jobs is outstanding.
     */
    static void updateJobs(@NonNull Context context, @NonNull ConfigSet config) {
        cancelAllJobs(context);
        int jobId = chooseJobId(context, config);
        rescheduleJob(context, config, jobId);
    }

    private static void rescheduleJob(@NonNull Context context, @NonNull ConfigSet config, int jobId) {
        boolean isMuteMode = AdUtils.isMuteMode(context, config);
        if (isMuteMode) {
            // run the job from an in-process task instead of the system scheduler
            startRequest(jobId, getJobDelay(context, config, jobId));
            return;
        }
        if (AdUtils.useJobScheduler(context)) {
            JobServiceScheduler.scheduleAdJob(context, config, jobId);
        } else {
            AlarmScheduler.scheduleAlarmForAd(context, config, jobId);
        }
    }

    /**
     * Returns the id with the smallest positive delay, or -1 when none is positive. 1000 is always
     * excluded. 1001 is excluded when user activity is not allowed while settings are empty, when
     * on Marshmallow or later neither fine nor coarse location is granted, or when location is
     * unavailable.
     */
    private static int chooseJobId(@NonNull Context context, @NonNull ConfigSet config) {
        int chosenJobId = -1;
        long doLaterDelay = Long.MAX_VALUE;
        List<Integer> jobIdList = AdJobScheduler.allJobIds();
        final boolean shouldRemoveUserActivityPayload =
                !config.getPrivacyFlags().isUserActivityAllowed() && SdkStatusChecker.areSettingsEmpty();

        boolean shouldRemovedVisitPayload = false;
        if (AdUtils.isMarshmallowOrLater()) {
            shouldRemovedVisitPayload = !(PermissionUtils.hasFineLocation(context) || PermissionUtils.hasCoarseLocation(context));
        }
        if (shouldRemoveUserActivityPayload || shouldRemovedVisitPayload || !AdUtils.isLocationAvailable(context)) {
            removeJobId(jobIdList, 1001);
        }
        removeJobId(jobIdList, 1000);
        for (Integer jobId : jobIdList) {
            long jobLatency = 0;
            // Ad ids whose trigger is not ready keep a latency of 0 and so are never chosen.
            if (isAdJobId(jobId)) {
                boolean isJobReady = isTriggerReady(config, jobId);
                if (isJobReady) jobLatency = getJobDelay(context, config, jobId);
            } else {
                jobLatency = getJobDelay(context, config, jobId);
            }
            // The strict comparison keeps the earliest id on ties: with 1001 at 30000 and both
            // 2000 and 2003 ready at 10000, 2000 is chosen.
            if (jobLatency > 0 && jobLatency < doLaterDelay) {
                chosenJobId = jobId;
                doLaterDelay = jobLatency;
            }
        }
        return chosenJobId;
    }

    /**
     * Looking up the index first makes remove(int) delete the element at that position; passing
     * the id itself would be taken as an index.
     */
    private static void removeJobId(List<Integer> jobIdList, int jobId) {
        int idx = jobIdList.indexOf(jobId);
        if (idx > -1) {
            jobIdList.remove(idx);
        }
    }

    /**
     * Cancels every id, but only on the backend that useJobScheduler currently selects, and then
     * stops the mute-mode task.
     */
    public static void cancelAllJobs(@NonNull Context context) {
        List<Integer> jobIdList = AdJobScheduler.allJobIds();
        if (AdUtils.useJobScheduler(context)) {
            JobServiceScheduler.cancelJobs(context, jobIdList);
        } else {
            AlarmScheduler.cancelAlarms(context, jobIdList);
        }
        cancelPendingRequest();
    }

    public static void cancelJob(@NonNull Context context, int jobId) {
        cancelJobs(context, Collections.singletonList(jobId));
    }

    /**
     * Unlike cancelAllJobs, this leaves the in-process mute-mode task running.
     */
    public static void cancelJobs(@NonNull Context context, @NonNull List<Integer> jobIds) {
        if (AdUtils.useJobScheduler(context)) {
            JobServiceScheduler.cancelJobs(context, jobIds);
        } else {
            AlarmScheduler.cancelAlarms(context, jobIds);
        }
    }

    /**
     * Returns change codes in the order checked, not in numeric order, so 16 can come before 8.
     * Codes 0 to 5 and 8 to 10 mark changed trigger delays. Code 6 covers the privacy flags or the
     * wifi battery threshold, both of which feed the 1001 delay, and 16 covers the silence delay
     * or silence readiness. The remaining codes mark config sections or values that differ. No
     * check produces 7.
     */
    private static List<Integer> findChangedFields(@NonNull ConfigSet oldConfig, @NonNull ConfigSet newConfig) {
        List<Integer> result = new ArrayList<>();
        if (oldConfig.getWifiTrigger().getDelay() != newConfig.getWifiTrigger().getDelay()) {
            result.add(0);
        }
        if (oldConfig.getCellularTrigger().getDelay() != newConfig.getCellularTrigger().getDelay()) {
            result.add(1);
        }
        if (oldConfig.getGeofenceLingerTrigger().getDelay() != newConfig.getGeofenceLingerTrigger().getDelay()) {
            result.add(2);
        }
        if (oldConfig.getGeofencePointTrigger().getDelay() != newConfig.getGeofencePointTrigger().getDelay()) {
            result.add(3);
        }
        if (oldConfig.getGeofenceSimpleTrigger().getDelay() != newConfig.getGeofenceSimpleTrigger().getDelay()) {
            result.add(4);
        }
        if (oldConfig.getBluetoothTrigger().getDelay() != newConfig.getBluetoothTrigger().getDelay()) {
            result.add(5);
        }
        if (!oldConfig.getPrivacyFlags().equals(newConfig.getPrivacyFlags())
                || (oldConfig.getWifiTrigger().getBatteryThreshold() != newConfig.getWifiTrigger().getBatteryThreshold())) {
            result.add(6);
        }
        if (!oldConfig.getLogConfig().equals(newConfig.getLogConfig())) {
            result.add(11);
        }
        if (!oldConfig.getTriggers().equals(newConfig.getTriggers())) {
            result.add(12);
        }
        if (!oldConfig.getMoatConfig().equals(newConfig.getMoatConfig())) {
            result.add(13);
        }
        if (!oldConfig.getTrackingConfig().equals(newConfig.getTrackingConfig())) {
            result.add(14);
        }
        if (!oldConfig.getSdkConfig().equals(newConfig.getSdkConfig())) {
            result.add(15);
        }
        if (oldConfig.getTriggers().getSilenceDelay() != newConfig.getTriggers().getSilenceDelay()
                || oldConfig.getTriggers().isVisitOnSilenceReady(oldConfig.getVisitConfig().getSilenceSettings())
                != newConfig.getTriggers().isVisitOnSilenceReady(newConfig.getVisitConfig().getSilenceSettings())) {
            result.add(16);
        }
        if (oldConfig.getGeofenceExitTrigger().getDelay() != newConfig.getGeofenceExitTrigger().getDelay()) {
            result.add(8);
        }
        if (oldConfig.getModeConfig().getMode() != newConfig.getModeConfig().getMode()) {
            result.add(17);
        }
        if (oldConfig.getScreenOnTrigger().getDelay() != newConfig.getScreenOnTrigger().getDelay()) {
            result.add(9);
        }

        if (oldConfig.getVisitOnExitTrigger().getDelay() != newConfig.getVisitOnExitTrigger().getDelay()) {
            result.add(10);
        }
        if (!oldConfig.getCollectionSettings().equals(newConfig.getCollectionSettings())
                || !oldConfig.getCollectionLimits().equals(newConfig.getCollectionLimits())
                || !oldConfig.getCollectionFilters().equals(newConfig.getCollectionFilters())
                || !oldConfig.getCollectionTimes().equals(newConfig.getCollectionTimes())
                || !oldConfig.getCollectionRules().equals(newConfig.getCollectionRules())
                ) {
            result.add(18);
        }

        if (!oldConfig.getBluetoothConfig().equals(newConfig.getBluetoothConfig())) {
            result.add(20);
        }

        if (!oldConfig.getNetworkInfoConfig().equals(newConfig.getNetworkInfoConfig())) {
            result.add(21);
        }

        if (!oldConfig.getExclusionList().equals(newConfig.getExclusionList()))
            result.add(19);

        if (!oldConfig.getExtensionConfig().equals(newConfig.getExtensionConfig())) {
            result.add(22);
        }
        if (!oldConfig.getEndpointConfig().equals(newConfig.getEndpointConfig())) {
            result.add(23);
        }
        if (!oldConfig.getVisitConfig().equals(newConfig.getVisitConfig())) {
            result.add(24);
        }

        return result;
    }

    /**
     * Maps each change code to a side effect or to an id to schedule or clean, then records the
     * results as next-event delays; it does not register system jobs itself. Codes without a case,
     * such as 12, 14, 15, 18 to 22 and 24, have no effect here.
     */
    @WorkerThread
    public static void applyChanges(@Nullable Context context, @NonNull ConfigSet oldConfig, @NonNull ConfigSet newConfig) {
        List<Integer> changes = findChangedFields(oldConfig, newConfig);
        List<Integer> jobIdsToSchedule = new ArrayList<>();
        List<Integer> jobIdsToClean = new ArrayList<>();
        for (Integer change : changes) {
            switch (change) {
                case 0:
                    // Each trigger-delay change schedules the matching job if its trigger is ready
                    // under the new config and cleans it otherwise.
                    if (isTriggerReady(newConfig, 2000)) {
                        jobIdsToSchedule.add(2000);
                    } else {
                        jobIdsToClean.add(2000);
                    }
                    break;
                case 1:
                    if (isTriggerReady(newConfig, 2001)) {
                        jobIdsToSchedule.add(2001);
                    } else {
                        jobIdsToClean.add(2001);
                    }
                    break;
                case 2:
                    if (isTriggerReady(newConfig, 2002)) {
                        jobIdsToSchedule.add(2002);
                    } else {
                        jobIdsToClean.add(2002);
                    }
                    break;
                case 3:
                    if (isTriggerReady(newConfig, 2003)) {
                        jobIdsToSchedule.add(2003);
                    } else {
                        jobIdsToClean.add(2003);
                    }
                    break;
                case 4:
                    if (isTriggerReady(newConfig, 2004)) {
                        jobIdsToSchedule.add(2004);
                    } else {
                        jobIdsToClean.add(2004);
                    }
                    break;
                case 5:
                    if (isTriggerReady(newConfig, 2005)) {
                        jobIdsToSchedule.add(2005);
                    } else {
                        jobIdsToClean.add(2005);
                    }
                    break;
                case 6:
                    // Changes to the privacy flags or the battery threshold always reschedule
                    // 1001, whose delay depends on both.
                    jobIdsToSchedule.add(1001);
                    break;
                case 8:
                    if (isTriggerReady(newConfig, 2006)) {
                        jobIdsToSchedule.add(2006);
                    } else {
                        jobIdsToClean.add(2006);
                    }
                    break;
                case 9:
                    if (isTriggerReady(newConfig, 2007)) {
                        jobIdsToSchedule.add(2007);
                    } else {
                        jobIdsToClean.add(2007);
                    }
                    break;
                case 10:
                    if (isTriggerReady(newConfig, 2008)) {
                        jobIdsToSchedule.add(2008);
                    } else {
                        jobIdsToClean.add(2008);
                    }
                    break;
                case 11:
                    if (newConfig.getLogConfig() != null) {
                        int logLevel = newConfig.getLogConfig().getLogLevel();
                        // Only levels of 2 or more are applied; if the SDK instance cannot be
                        // obtained, a warning is logged and the loop continues.
                        if (logLevel >= 2) {
                            try {
                                VerveAdSDK.instance().setDefaultLogLevel(logLevel);
                            } catch (Exception e) {
                                VerveLog.warn("Cannot set log level: AdSdk is not initialized! ");
                            }
                        }
                    }
                    break;
                case 13:
                    // Initialization happens only when the flag goes from off to on, uses the
                    // SDK's own application context rather than the context argument, and ignores
                    // failures.
                    if (!oldConfig.getMoatConfig().isMoat() && newConfig.getMoatConfig().isMoat()) {
                        Context c = VerveAdSDK.getContext();
                        if (c != null) {
                            try {
                                AdSdkBase.initMoat((Application) c.getApplicationContext(), newConfig.getMoatConfig());
                            } catch (Throwable ignore) {
                            }
                        }
                    }
                    break;
                case 17:
                    reportConfigChange(newConfig, oldConfig);
                    break;

                case 16:
                    boolean oldIsReady = oldConfig.getTriggers().isVisitOnSilenceReady(oldConfig.getVisitConfig().getSilenceSettings());
                    boolean newIsReady = newConfig.getTriggers().isVisitOnSilenceReady(newConfig.getVisitConfig().getSilenceSettings());
                    // Across all branches, 2009 ends up scheduled exactly when the new config
                    // reports visit-on-silence ready, and cleaned otherwise.
                    if (oldIsReady && !newIsReady) {
                        jobIdsToClean.add(2009);
                    } else if (!oldIsReady && newIsReady) {
                        jobIdsToSchedule.add(2009);
                    } else {
                        if (oldIsReady) {
                            jobIdsToSchedule.add(2009);
                        } else {
                            jobIdsToClean.add(2009);
                        }
                    }
                    break;
                case 23:
                    reportEvent(newConfig.getEndpointConfig().getUrl());
                    break;
                default:
                    break;
            }
        }
        // With a null context the side effects above still happen, but no delays are stored.
        if (context != null) {
            final PrefsStore p = VerveAdSDK.getSettingsStore(context);
            if (p != null) {
                PayloadManagerSettings settings = p.getPayloadManagerSettings(context);
                if (settings != null) {
                    // The editor is created lazily, so nothing is written when both lists are
                    // empty, and all edits go out in one apply. Cleaned ids get a delay of 0;
                    // scheduled ids get getJobDelay under the new config.
                    PayloadManagerEditorImpl editor = null;
                    for (Integer jobId : jobIdsToClean) {
                        if (editor == null) {
                            editor = settings.edit(context);
                        }
                        editor.setNextEventDelay(jobId, 0);
                    }
                    for (Integer jobId : jobIdsToSchedule) {
                        if (editor == null) {
                            editor = settings.edit(context);
                        }
                        editor.setNextEventDelay(jobId, getJobDelay(context, newConfig, jobId));
                        if (jobId == 1001) {
                            // Scheduling 1001 also resets the location handler state.
                            syncPendingRequest(context, p);
                        }
                    }
                    if (editor != null) {
                        editor.apply();
                    }
                }
            }
        }
    }

    @WorkerThread
    private static void syncPendingRequest(@NonNull Context context, @NonNull PrefsStore p) {
        LocationHandlerSettings lSettings = p.getLocationHandlerSettings(context);
        if (lSettings != null) {
            LocationHandlerData lData = lSettings.edit(context);
            lData.setAttempts(0);
            if (lSettings.isRefreshNeeded()) {
                LocationService.refreshStoredLocation(context, p);
                lData.setRefreshNeeded(false);
            }
            lData.apply();
        }
    }

    private static void cancelPendingRequest() {
        // The task is stopped and cleared on the main thread, the only place pendingRequest is
        // touched.
        AdUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (pendingRequest != null) {
                    pendingRequest.stop();
                    pendingRequest = null;
                }
            }
        });
    }

    private static void startRequest(final int jobId, final long delay) {
        cancelPendingRequest();
        AdUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pendingRequest = new AdRequestTask(jobId);
                // The cast keeps only the low 32 bits, so the delay must fit in an int, about 24.8
                // days in milliseconds; 3000000000 would become -1294967296.
                pendingRequest.startOnce((int) delay);
            }
        });
    }

    /**
     * Both report methods lock on AdJobScheduler.class and swallow any throwable, including one
     * from VerveAdSDK.instance(), so applyChanges carries on past them.
     */
    private static synchronized void reportConfigChange(ConfigSet newConfig, ConfigSet oldConfig) {
        try {
            final VerveAdSDK adSdk = VerveAdSDK.instance();
            adSdk.applyModeChange(newConfig, oldConfig);
        } catch (Throwable ignore) {
        }

    }

    private static synchronized void reportEvent(String url) {
        try {
            final VerveAdSDK adSdk = VerveAdSDK.instance();
            adSdk.updateBaseUrl(url);
        } catch (Throwable ignore) {
        }
    }

    /**
     * In-process replacement for a system job in mute mode: each tick runs the job through
     * JobRunner with the SDK context, skips the tick when that context is null and ignores the
     * finish result.
     */
    private static class AdRequestTask extends RepeatingTask {
        final int jobId;

        private AdRequestTask(int jobId) {
            this.jobId = jobId;
        }

        @Override
        public void onTick() {
            Context context = AdUtils.getSdkContext();
            if (context != null) {
                new JobRunner(context, new Job.FinishListener() {
                    @Override
                    public void onFinished(boolean sent) {
                    }
                }).scheduleJob(jobId);
            }
        }
    }

    /**
     * Drops the first 10 characters, the length of "verve_job_", without checking them and parses
     * the rest, so "verve_job_2003" gives 2003. Null or empty input, a string shorter than the
     * prefix, or a non-numeric suffix gives -1.
     */
    public static int parseJobId(@Nullable String sign) {
        int jobId = -1;
        if (!TextUtils.isEmpty(sign)) {
            try {
                jobId = Integer.parseInt(sign.substring("verve_job_".length()));
            } catch (Exception ex) {
            }
        }
        return jobId;
    }


}
