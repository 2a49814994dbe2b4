package com.garrotor.advert.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * RequestPermissionActivity as the SDK starts it: the system prompt is asked for, and the answer is
 * broadcast locally with the caller's request code.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    private final List<Intent> results = new ArrayList<>();

    private RequestPermissionActivity ask(int requestCode) {
        Context app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(RequestPermissionActivity.BROADCAST_ACTION));
        Intent intent = RequestPermissionActivity.createPermissionIntent(app, PermissionType.FINE_LOCATION, requestCode);
        return Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
    }

    @Test
    public void aGrantedPermissionIsBroadcastWithTheRequestCode() {
        RequestPermissionActivity activity = ask(60001);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertTrue(results.get(0).getBooleanExtra(RequestPermissionActivity.BROADCAST_RESULT, false));
        assertEquals(60001, results.get(0).getIntExtra(RequestPermissionActivity.BROADCAST_REQUEST_CODE, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDeniedPermissionIsBroadcastAsFalseAndAnAlreadyGrantedOneFinishesWithoutAsking() {
        RequestPermissionActivity activity = ask(60002);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(false, results.get(0).getBooleanExtra(RequestPermissionActivity.BROADCAST_RESULT, true));
        assertEquals(60002, results.get(0).getIntExtra(RequestPermissionActivity.BROADCAST_REQUEST_CODE, 0));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RequestPermissionActivity granted = ask(60003);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(granted).getLastRequestedPermission());
        assertEquals(Activity.RESULT_OK, shadowOf(granted).getResultCode());
        assertEquals(1, results.size());
    }

    @Test
    public void whenTheSystemWantsARationaleTheDialogExplainsFirstAndItsOkAsks() {
        Intent intent = RequestPermissionActivity.createPermissionIntent(RuntimeEnvironment.getApplication(), PermissionType.WRITE_STORAGE, 60002);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        RequestPermissionActivity activity = Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();

        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storage", shadowOf(rationale).getTitle().toString());
        assertEquals("Storage access lets you save an ad's picture to your gallery.", shadowOf(rationale).getMessage().toString());
        assertFalse(shadowOf(rationale).isCancelable());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
