/*
 * Runs scheduled ad jobs on a private background thread. onStartCommand hands each start to
 * onStart, which rejects an intent that is null, has no action, or whose "sign" extra is not one
 * of the class names listed in onCreate. An accepted intent is posted to ServiceHandler with its
 * start id and wake lock id. On the handler thread, processMessage turns the action into a job id
 * and starts an AdRequestScheduler. Every exit path, whether a rejection, no cached request or a
 * FinishCallback, ends in reportAndStop, which releases that start's wake lock and stops that
 * start.
 */
package com.garrotor.advert;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.IntRange;

import com.garrotor.advert.internal.WakeLockManager;

import java.util.ArrayList;
import java.util.Random;

/**
 * Service that runs scheduled jobs on a background thread.
 */

public class VerveSupportIntentService extends Service {
    /**
     * Set in onCreate and quit in onDestroy; volatile because the fields are written on the main
     * thread and read after onCreate.
     */
    private volatile Looper looper;
    private volatile ServiceHandler handler;
    /**
     * Canonical class names allowed as the "sign" extra; filled once in onCreate before any start
     * can arrive.
     */
    private final ArrayList<String> supportedClassNames = new ArrayList<>();
    /**
     * Holds the scheduler while a job runs; it is cleared when there is nothing cached to request.
     */
    private AdRequestScheduler pendingTask;

    @Override
    public void onCreate() {
        super.onCreate();

        supportedClassNames.add(AdJobScheduler.class.getCanonicalName());
        supportedClassNames.add(VerveSupportReceiver.class.getCanonicalName());
        supportedClassNames.add(AdView.class.getCanonicalName());
        supportedClassNames.add(VerveAdSDK.class.getCanonicalName());
        supportedClassNames.add(WakeLockManager.class.getCanonicalName());

        // The random number only makes the thread name distinct between service instances.
        HandlerThread thread = new HandlerThread("VSIS[" + Math.abs(new Random().nextInt()) + "]");
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onStart(Intent intent, int startId) {
        // The wake lock id is read before the checks so each rejection below can still release it.
        int wakeService = WakeLockManager.getWakeLockId(intent);

        if (intent == null) {
            reportAndStop(0, startId, wakeService, 1);
            return;
        }

        if (intent.getAction() == null) {
            reportAndStop(0, startId, wakeService, 2);
            return;
        }

        String className = intent.getStringExtra("sign");
        if (!supportedClassNames.contains(className)) {
            reportAndStop(0, startId, wakeService, 3);
            return;
        }

        // arg1 carries the start id and arg2 the wake lock id, so processMessage can stop and
        // release the matching start.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.arg2 = wakeService;
        msg.obj = intent;
        handler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_NOT_STICKY keeps the system from restarting the service after it is killed with
        // pending work.
        return START_NOT_STICKY;
    }

    @SuppressWarnings("unused")
    private void reportAndStop(int jobId, int startId, int wakeService, @IntRange(from = 0, to = 7) int reason) {
        WakeLockManager.getInstance().releaseWakeLock(wakeService);

        stopSelf(startId);
    }

    @Override
    public void onDestroy() {
        // Ends the handler thread; messages still queued at this point are never processed.
        looper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void processMessage(Message msg) {
        Intent action = (Intent) msg.obj;
        int startId = msg.arg1;
        int serviceId = msg.arg2;
        if (action == null) {
            reportAndStop(0, startId, serviceId, 1);
            return;
        }

        if (action.getAction() == null) {
            reportAndStop(0, startId, serviceId, 2);
            return;
        }

        // Stays -1 when parsing throws, so an unparsable action is stopped with reason 7.
        int jobId = -1;
        try {
            jobId = AdJobScheduler.parseJobId(action.getAction());
        } catch (Exception ignored) {
        }

        if (jobId == -1) {
            reportAndStop(jobId, startId, serviceId, 7);
            return;
        } else {
            // The job stops later through FinishCallback; if requestCached reports nothing cached,
            // it stops at once with reason 6.
            pendingTask = new AdRequestScheduler(this.getApplicationContext(), new FinishCallback(this, jobId, startId, serviceId), jobId);
            if (!pendingTask.requestCached()) {
                // nothing to request
                clearTask();
                reportAndStop(jobId, startId, serviceId, 6);
            }
        }
    }

    private void clearTask() {
        pendingTask = null;
    }

    /**
     * The service reference is dropped after the first onFinished, so further calls stop nothing
     * twice.
     */
    private static class FinishCallback implements Job.FinishListener {
        private VerveSupportIntentService service;
        private int jobId;
        private int startId;
        private int wakeLockId;

        FinishCallback(VerveSupportIntentService service, int jobId, int startId, int wakeLockId) {
            this.service = service;
            this.jobId = jobId;
            this.startId = startId;
            this.wakeLockId = wakeLockId;
        }

        @Override
        public void onFinished(boolean success) {
            if (service != null) {
                service.reportAndStop(jobId, startId, wakeLockId, 0);
                service = null;
            }
        }
    }

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the HandlerThread's looper, off the main thread.
            processMessage(msg);
        }
    }
}
