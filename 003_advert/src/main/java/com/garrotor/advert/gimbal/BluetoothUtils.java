/*
 * Static checks for Bluetooth LE support and for the current adapter state, which the Gimbal
 * classes consult before enabling or starting beacon monitoring.
 */
package com.garrotor.advert.gimbal;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.garrotor.advert.internal.Logger;

public class BluetoothUtils {

    @SuppressLint("NewApi")
    public static boolean isBLESupported(final Context context) {
        // The SDK check runs first, so the system feature is queried only on KitKat or newer.
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBluetoothOn() {
        BluetoothAdapter mBluetoothAdapter;
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isEnabled()) {
                    return true;
                }
            }
            return false;
        } catch (SecurityException ex) {
            Logger.logError("Missing BLUETOOTH permission! Please add it in your Manifest.xml.");
            return false;
        }
    }
}
