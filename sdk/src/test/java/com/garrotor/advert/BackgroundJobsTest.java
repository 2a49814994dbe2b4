package com.garrotor.advert;

import static com.garrotor.advert.StartTestSupport.configServer;
import static com.garrotor.advert.StartTestSupport.idleUntil;
import static com.garrotor.advert.StartTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.garrotor.advert.collector.DeviceInfo;
import com.garrotor.advert.internal.AdUtils;
import com.garrotor.advert.internal.WakeLockManager;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import localserver.ConfigServer;
import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The SDK's background work as the system drives it: jobs handed to the JobScheduler or to alarms
 * after the start, the support receiver and services, boot, and local notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private Application app;
    private LocalServer server;
    private ConfigServer config;

    @Before
    public void setUp() throws Exception {
        StartTestSupport.resetSdk();
        app = RuntimeEnvironment.getApplication();
        server = LocalServer.start();
        config = configServer(app, server).section("general_config", "{\"mode\":\"on\"}");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private JobScheduler jobScheduler() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The host starts the SDK and its first activity comes up: the config job and the first trigger run. */
    private void startWithTriggers(String suppData) throws InterruptedException {
        config.section("supp_data_config", suppData);
        initialize(app, "kw");
        Robolectric.buildActivity(Activity.class).setup();
    }

    /** The parameters the system hands a job service for the given job. */
    private static JobParameters jobParameters(int jobId) throws Exception {
        Constructor<?> constructor = JobParameters.class.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            args[i] = types[i] == int.class ? 0 : types[i] == boolean.class ? false : null;
        }
        JobParameters params = (JobParameters) constructor.newInstance(args);
        ReflectionHelpers.setField(params, "jobId", jobId);
        return params;
    }

    @Test
    public void afterTheStartTheNearestTriggerIsAJobAndTheJobServiceRunsIt() throws Exception {
        startWithTriggers("{\"triggers\":{\"wifi\":{\"enabled\":\"1\",\"interval\":\"15 min\"},"
                + "\"cellular\":{\"enabled\":\"1\",\"interval\":\"5 min\"},\"bluetooth\":{\"enabled\":\"0\",\"interval\":\"1 min\"}}}");
        idleUntil(() -> jobScheduler().getPendingJob(2001) != null, 30000);
        List<JobInfo> pending = jobScheduler().getAllPendingJobs();
        assertEquals(1, pending.size());
        assertEquals(300000, pending.get(0).getMinLatencyMillis());
        assertEquals("com.garrotor.advert.VerveSupportJobService", pending.get(0).getService().getClassName());

        // The system starts the job: the service runs it on its own thread and tells it finished.
        jobScheduler().cancelAll();
        ServiceController<VerveSupportJobService> service = Robolectric.buildService(VerveSupportJobService.class).create();
        assertTrue(service.get().onStartJob(jobParameters(2001)));
        idleUntil(() -> shadowOf(service.get()).getIsJobFinished(), 30000);
        assertFalse(shadowOf(service.get()).getIsRescheduleNeeded());
        assertNotNull(jobScheduler().getPendingJob(2001));
        assertFalse(service.get().onStartJob(jobParameters(-1)));
    }

    @Test
    public void withoutTheJobSchedulerTheJobIsASignedAlarmThatTheReceiverAndServiceRun() throws Exception {
        startWithTriggers("{\"job_scheduler\":\"0\",\"triggers\":{\"wifi\":{\"enabled\":\"1\",\"interval\":\"15 min\"}}}");
        idleUntil(() -> alarms().peekNextScheduledAlarm() != null, 30000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Target SDK 34 accepts a PendingIntent only with its mutability given.
        assertTrue(alarm.operation.isImmutable());
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("verve_job_2000", broadcast.getAction());
        assertEquals(AdJobScheduler.class.getCanonicalName(), broadcast.getStringExtra("sign"));
        assertEquals(VerveSupportReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertTrue(jobScheduler().getAllPendingJobs().isEmpty());

        // The alarm goes off: the receiver hands the job to the support service, signed.
        new VerveSupportReceiver().onReceive(app, broadcast);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VerveSupportIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("verve_job_2000", started.getAction());
        assertEquals(WakeLockManager.class.getCanonicalName(), started.getStringExtra("sign"));

        ServiceController<VerveSupportIntentService> service = Robolectric.buildService(VerveSupportIntentService.class, started).create();
        service.startCommand(0, 1);
        // The job runs on the service's thread; it stops itself only when the job is done.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        idleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 30000);
        idleUntil(() -> alarms().peekNextScheduledAlarm() != null, 30000);
        assertEquals("verve_job_2000", shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void withTheScreenOffAndTheConfigAllowingItTheAlarmJobRunsUnderAWakeLockReleasedAfterwards() throws Exception {
        config.section("application_details_config", "{\"wake_lock\":\"1\"}");
        startWithTriggers("{\"job_scheduler\":\"0\",\"triggers\":{\"wifi\":{\"enabled\":\"1\",\"interval\":\"15 min\"}}}");
        idleUntil(() -> alarms().peekNextScheduledAlarm() != null, 30000);
        Intent broadcast = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);

        new VerveSupportReceiver().onReceive(app, broadcast);
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started.getIntExtra("WakeLockManager.wakelockid", 0) > 0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        ServiceController<VerveSupportIntentService> service = Robolectric.buildService(VerveSupportIntentService.class, started).create();
        service.startCommand(0, 1);
        idleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 30000);
        assertFalse(lock.isHeld());
    }

    private static Object inProcessTask() {
        return ReflectionHelpers.getStaticField(AdJobScheduler.class, "pendingRequest");
    }

    /** Whether a job runner thread ("VEH[...]") that was not there before is still running. */
    private static boolean jobRunnerAlive(Set<Thread> before) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("VEH[") && thread.isAlive() && !before.contains(thread)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withNeitherJobSchedulerNorAlarmsTheJobRunsFromAnInProcessTimer() throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        startWithTriggers("{\"job_scheduler\":\"0\",\"alarm_manager\":\"0\",\"triggers\":{\"wifi\":{\"enabled\":\"1\",\"interval\":\"15 min\"}}}");
        // The start runs the first trigger's job, then the ad job it schedules, each on a job runner
        // thread; each run's end leaves a task (posted to the main looper) in place of the last one.
        // The start is over once no runner is left and the task stays the same between two looks.
        AtomicReference<Object> settled = new AtomicReference<>();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            boolean running = jobRunnerAlive(before);
            shadowOf(Looper.getMainLooper()).idle();
            Object task = inProcessTask();
            if (!running && task != null && task == settled.get()) {
                break;
            }
            settled.set(running ? null : task);
            Thread.sleep(500);
        }
        Object first = settled.get();
        assertNotNull("no task left by the start", first);
        assertEquals(2000, (int) ReflectionHelpers.getField(first, "jobId"));
        assertTrue(jobScheduler().getAllPendingJobs().isEmpty());
        assertNull(alarms().peekNextScheduledAlarm());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertSame(first, inProcessTask());
        // At 15 minutes the task runs the job, which leaves the next task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        idleUntil(() -> inProcessTask() != null && inProcessTask() != first, 30000);
        assertEquals(2000, (int) ReflectionHelpers.getField(inProcessTask(), "jobId"));
    }

    @Test
    public void theSupportServiceRefusesAJobWithoutAValidSign() throws Exception {
        initialize(app, "kw");
        Intent unsigned = new Intent(app, VerveSupportIntentService.class).setAction("verve_job_2000");
        ServiceController<VerveSupportIntentService> service = Robolectric.buildService(VerveSupportIntentService.class, unsigned).create();
        service.startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        Intent foreign = new Intent(unsigned).putExtra("sign", "com.example.OtherClass");
        service = Robolectric.buildService(VerveSupportIntentService.class, foreign).create();
        service.startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void bootSchedulesTheAdJobAfterAMinuteOnlyWhileTheSdkIsOn() throws Exception {
        VerveAdSDK sdk = initialize(app, "kw");
        new VerveSupportReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobInfo job = jobScheduler().getPendingJob(4000);
        assertNotNull(job);
        assertEquals(60000, job.getMinLatencyMillis());

        jobScheduler().cancelAll();
        sdk.setMode(app, VerveAdSDK.MODE_OFF);
        new VerveSupportReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(jobScheduler().getAllPendingJobs().isEmpty());
    }

    @Test
    public void aLocalNotificationIsPostedAtItsTimeWithTheAppLabel() throws Exception {
        initialize(app, "kw");
        Date at = new Date(System.currentTimeMillis() + 3600000L);
        AdUtils.storeDate(app, "Sale starts now", at);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(alarm.operation.isImmutable());
        assertEquals(at.getTime(), alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalNotificationReceiver.class.getName(), fired.getComponent().getClassName());

        new LocalNotificationReceiver().onReceive(app, fired);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("verve_adsdk_channel_id", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("verve_adsdk_channel_id"));
        assertEquals("Sale starts now", notification.extras.getString(NotificationCompat.EXTRA_TEXT));
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals(R.drawable.verve_ad_sdk_icon, notification.getSmallIcon().getResId());
        assertTrue(notification.contentIntent.isImmutable());
    }

    @Test
    public void bootSchedulesTheStoredNotificationsStillToCome() throws Exception {
        initialize(app, "kw");
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        long now = System.currentTimeMillis();
        String future = format.format(new Date(now + 7200000L));
        VerveAdSDK.getSettingsStore(app).getAdIdSettings(app).edit(app).setAdNotifications(
                "{\"notifications\":[{\"notifText\":\"gone\",\"notifDate\":\"" + format.format(new Date(now - 60000L)) + "\"},"
                + "{\"notifText\":\"later\",\"notifDate\":\"" + future + "\"},"
                + "{\"notifText\":\"unreadable\",\"notifDate\":\"tomorrow\"}]}").save();

        new LocalNotificationReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(format.parse(future).getTime(), scheduled.get(0).getTriggerAtMs());
        assertEquals("later", shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra("notifText"));
    }

    @Test
    public void withoutPlayServicesTheAdInfoIsEmptyAndNothingIsStored() throws Exception {
        initialize(app, "kw");
        AtomicReference<DeviceInfo> read = new AtomicReference<>();
        Object owner = new Object();
        new AdInfoLoader().load(app, owner, read::set);
        idleUntil(() -> read.get() != null, 20000);
        assertEquals("", read.get().advertisingId);
        assertFalse(read.get().limitAdTracking);
        assertFalse(read.get().hasAd);
        assertEquals("", AdInfoLoader.getAdInfo(app).advertisingId);
        assertNotNull(owner);
    }
}
