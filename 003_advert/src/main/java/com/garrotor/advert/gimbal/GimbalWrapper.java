/*
 * Starts Gimbal location services for an Android app, then keeps a geofence handler running until
 * destroy stops it. initialize checks its inputs in order: a non-null app, a UUID-shaped key,
 * Bluetooth and wake-lock permissions, then Google Play services. Any failed check returns early
 * without calling Gimbal. The pushEnabled flag set during initialize tells destroy whether to stop
 * push communications. The static getAppInstanceId needs no instance and returns Gimbal's
 * identifier only when the SDK is present and monitoring.
 */
package com.garrotor.advert.gimbal;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.gimbal.android.CommunicationManager;
import com.gimbal.android.Gimbal;
import com.gimbal.android.PlaceManager;
import com.garrotor.advert.adattribution.GimbalEventHandler;
import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.util.UUID;

/**
 * Gimbal integration SDK
 * <p/>
 * To integrate Gimbal with Verve SDK you must add to your AndroidManifest.xml the following permissions:
 * <p/>
 * <uses-permission android:name="android.permission.BLUETOOTH" />
 * <uses-permission android:name="android.permission.BLUETOOTH_ADMIN" />
 * <uses-permission android:name="android.permission.WAKE_LOCK" />
 * <p/>
 * Google play services must be available on the device.
 * <p/>
 * If you want to receive push communications you must pass your Google API number to initialize.
 */
public class GimbalWrapper {

    /**
     * Non-null only when initialize ran to its end, so destroy treats it as the sign that Gimbal
     * was started.
     */
    private GeofenceGimbalHandler geofenceHandler;
    private boolean pushEnabled;

    public void initialize(Application app, final String apiKey, final String gimbalGoogleProjectApiNumber) {
        if (app == null) {
            Logger.logDebug("Null app passed as an argument!");
            return;
        }

        if (!isValidApiKey(apiKey)) {
            return;
        }

        // Set before the permission and Play services checks, so it can be true even when
        // initialize returns early; destroy still does nothing then, because geofenceHandler stays
        // null.
        pushEnabled = !TextUtils.isEmpty(gimbalGoogleProjectApiNumber);

        Context context = app.getApplicationContext();

        if (!checkRequiredPermissions(context)) {
            return;
        }

        if (!SupportServiceUtils.isGooglePlayServicesAvailable(context)) {
            GimbalEventHandler.reportDeviceNotSupported(context);
            Logger.logWarning("Gimbal will not work on your device, google play services not available");

            return;
        }

        // The key is set before push registration and the geofence start, both of which rely on a
        // configured Gimbal.
        Gimbal.setApiKey(app, apiKey);

        if (pushEnabled) {
            CommunicationManager.getInstance().startReceivingCommunications();
            Gimbal.registerForPush(gimbalGoogleProjectApiNumber);
        }

        geofenceHandler = new GeofenceGimbalHandler(context);
        geofenceHandler.start();
    }

    /**
     * Accepts only strings that UUID.fromString parses, which are five hyphen-separated hex
     * groups; a null or malformed key throws, which is caught, logged and turned into false.
     */
    private boolean isValidApiKey(String apiKey) {
        boolean out = false;

        try {
            UUID.fromString(apiKey);
            out = true;
        } catch (Exception ex) {
            Logger.logDebug("Invalid API key format: " + apiKey);
        }

        return out;
    }

    /**
     * Both checks always run, even when the first fails, so a developer sees every
     * missing-permission warning at once; the result is true only if both pass.
     */
    private boolean checkRequiredPermissions(Context context) {
        boolean out;

        boolean hasBluetoothPermissions = hasBluetoothPermissions(context);
        out = hasBluetoothPermissions;

        if (!hasBluetoothPermissions) {
            Logger.logWarning("!!!! Please add android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN permissions to your AndroidManifest.xml if you want to use Gimbal !!!!");
        }

        boolean hasWakeLockPermissions = hasWakeLockPermission(context);

        if (!hasWakeLockPermissions) {
            Logger.logWarning("!!!! Please add android.permission.WAKE_LOCK permission to your AndroidManifest.xml if you want to use Gimbal !!!!");
        }

        out &= hasWakeLockPermissions;

        return out;
    }

    private static synchronized boolean hasAllPermissions(Context context) {
        return hasBluetoothPermissions(context) && hasWakeLockPermission(context);
    }

    private static synchronized boolean hasBluetoothPermissions(Context context) {
        return Utils.checkPermission(context, Manifest.permission.BLUETOOTH) && Utils.checkPermission(context, Manifest.permission.BLUETOOTH_ADMIN);
    }

    private static synchronized boolean hasWakeLockPermission(Context context) {
        return Utils.checkPermission(context, Manifest.permission.WAKE_LOCK);
    }

    /**
     * Returns null when the Gimbal classes are missing, BLE is unsupported, a permission is
     * lacking, or places are not being monitored; the Class.forName probe makes a missing SDK end
     * in the catch rather than crash the caller.
     */
    public static String getAppInstanceId(Context context) {
        String gimbalInstanceId = null;

        try {
            Class.forName("com.gimbal.android.PlaceManager");

            if (BluetoothUtils.isBLESupported(context.getApplicationContext()) && hasAllPermissions(context.getApplicationContext()) && PlaceManager.getInstance().isMonitoring()) {
                gimbalInstanceId = Gimbal.getApplicationInstanceIdentifier();
            }
        } catch (Exception e) {
            // Gimbal SDK is missing or not usable
            return null;
        }

        return gimbalInstanceId;
    }

    /**
     * Stops communications only if push was enabled at initialize; nulling the handler makes a
     * second call do nothing.
     */
    public synchronized void destroy() {
        if (geofenceHandler != null) {
            if (pushEnabled) {
                CommunicationManager.getInstance().stopReceivingCommunications();
            }

            geofenceHandler.stop();
            geofenceHandler = null;
        }
    }
}
