/*
 * Wraps permission checks, runtime requests and lookups of manifest-declared permissions. Checks
 * go through PermissionChecker and report false if anything is thrown. Requests are handed to
 * RequestPermissionActivity, which reports back by local broadcast. Declared permissions are read
 * from the package manager into a static list that isPermissionDeclared and getDeclaredPermissions
 * share, and both methods lock on that list.
 */
package com.garrotor.advert.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.PermissionChecker;

import com.garrotor.advert.internal.AdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionUtils {
    /**
     * Filled on the first successful read and never cleared. An empty list means "not loaded yet",
     * so an app that declares no permissions triggers a fresh read on every call.
     */
    private static final List<String> cachedPermissions = new ArrayList<>();

    public static boolean hasPermission(Context context, String permissionName) {
        boolean hasPermission = false;
        // Any Throwable raised by the check leaves the result false.
        try {
            hasPermission = PermissionChecker.checkCallingOrSelfPermission(context, permissionName) ==
                    PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignore) {
        }

        return hasPermission;
    }

    public synchronized static boolean hasFineLocation(Context context) {
        return hasPermission(context, PermissionType.FINE_LOCATION.getPermissionName());
    }

    public synchronized static boolean hasBackgroundLocation(Context context) {
        return hasPermission(context, PermissionType.BACKGROUND_LOCATION.getPermissionName());
    }

    public static boolean hasCoarseLocation(Context context) {
        return hasPermission(context, PermissionType.COARSE_LOCATION.getPermissionName());
    }

    public static boolean hasStoragePermission(Context context) {
        return hasPermission(context, PermissionType.WRITE_STORAGE.getPermissionName());
    }

    public static void requestPermission(
            Context context, PermissionType permissionType, int requestCode) {
        // When the target SDK is below Marshmallow, nothing is started, so no broadcast ever comes
        // back to the caller.
        if (!AdUtils.targetsAtLeastMarshmallow(context)) {
            return;
        }

        Intent intent = RequestPermissionActivity.createPermissionIntent(context, permissionType, requestCode);
        // Start activity from context if it is not an activity
        if (!(context instanceof Activity)) {
            // A context that is not an activity has to start the activity in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    public static boolean isPermissionDeclared(@Nullable Context applicationContext, String permission) {
        synchronized (cachedPermissions) {
            if(cachedPermissions.isEmpty()) {
                try {
                    if (applicationContext != null) {
                        PackageInfo packageInfo = applicationContext.getPackageManager()
                                .getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_PERMISSIONS);
                        if (packageInfo != null && packageInfo.requestedPermissions != null) {
                            cachedPermissions.addAll(Arrays.asList(packageInfo.requestedPermissions));
                            // Returns directly after the first load. If the package info or its
                            // permission array is null, the list stays empty and control falls
                            // through to the final false.
                            return cachedPermissions.contains(permission);
                        }
                    } else {
                        return false;
                    }
                } catch (Exception ignore) {
                    return false;
                }
            } else {
                return cachedPermissions.contains(permission);
            }
        }
        return false;
    }

    public static boolean isFineLocationDeclared(Context applicationContext) {
        return isPermissionDeclared(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static List<String> getDeclaredPermissions(@NonNull Context context) {
        synchronized (cachedPermissions) {
            if(cachedPermissions.isEmpty()) {
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                            context.getPackageName(), PackageManager.GET_PERMISSIONS);
                    if (packageInfo != null && packageInfo.requestedPermissions != null) {
                        cachedPermissions.addAll(Arrays.asList(packageInfo.requestedPermissions));
                    }
                } catch (Exception ignore) {
                }
            }

            // Returns a copy, so callers cannot change the shared cache. If the load failed, the
            // copy is empty.
            return new ArrayList<>(cachedPermissions);
        }
    }
}
