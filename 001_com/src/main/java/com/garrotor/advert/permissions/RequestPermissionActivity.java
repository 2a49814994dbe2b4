/*
 * A screen without visible content or transitions that does one of two jobs, chosen by its launch
 * intent. It either requests a runtime permission, or, when no permission name is given on Android
 * N or later, lets the user pick a folder through the storage access framework. For a permission
 * it may first show a rationale dialog, then asks the system, and then posts a local broadcast
 * with the outcome, the caller's request code and whether background location was also granted.
 * For a folder it keeps read and write access to the chosen tree and broadcasts its URI as a
 * string. Both paths end with RESULT_OK or RESULT_CANCELED.
 */
package com.garrotor.advert.permissions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrotor.advert.R;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.AdUtils;

import java.lang.reflect.Method;

/**
 * This is needed because {@link androidx.core.app.ActivityCompat#requestPermissions} requires an activity instance, so
 * this is a simple activity that requests a permission and fires a local broadcast when the
 * request completes.
 */
public class RequestPermissionActivity extends AppCompatActivity {
    /**
     * Request code for the folder picker, matched in onActivityResult. It is separate from the
     * caller's request code.
     */
    private static final int FOLDER_REQUEST_CODE = 125;

    private static final String EXTRA_PERMISSION_NAME = "RequestPermissionActivity.PermissionName";
    private static final String EXTRA_REQUEST_CODE = "RequestPermissionActivity.RequestCode";

    /**
     * Permission and folder broadcasts both use this action. Receivers tell them apart by the type
     * of BROADCAST_RESULT: a boolean for permissions, a string for folders, and an empty string
     * when no folder was chosen.
     */
    public static final String BROADCAST_ACTION = "RequestPermissionActivity.Broadcast";
    protected static final String BROADCAST_RESULT = "RequestPermissionActivity.BroadCast.Result";
    protected static final String BROADCAST_REQUEST_CODE = "RequestPermissionActivity.BroadCast.RequestCode";
    /**
     * Set only on permission broadcasts; folder broadcasts leave it out.
     */
    protected static final String BROADCAST_BACKGROUND_LOCATION = "RequestPermissionActivity.BroadCast.BackgroundLocationGranted";

    /**
     * Passed to the system permission request. onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int PERMISSION_REQUEST_CODE = 123;

    /**
     * Both fields are read from the launch intent in onCreate. requestCode is echoed in every
     * broadcast and is 0 if the caller gave none.
     */
    private String permissionName;
    private int requestCode;

    public static Intent createPermissionIntent(Context context, PermissionType permissionType,
            int requestCode) {

        Intent intent = new Intent(context, RequestPermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSION_NAME, permissionType.getPermissionName());
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        return intent;
    }

    /**
     * Carries no permission name, so onCreate takes the folder-picker path.
     */
    public static Intent createRequestCodeIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, RequestPermissionActivity.class);
        intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A plain empty View serves as the content; only the rationale dialog or system screens
        // appear.
        setContentView(new View(this));
        Intent intent = getIntent();
        requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
        permissionName = intent.getStringExtra(EXTRA_PERMISSION_NAME);
        if (permissionName != null) {
            if (!hasPermission(permissionName)) {
                // Cancelled is set first, so any exit other than an explicit grant reports
                // cancellation.
                setResult(Activity.RESULT_CANCELED);
                AlertDialog.Builder alertDialog = null;
                // The rationale check needs API 23. Below that, or when the system says no
                // rationale is due, the request goes straight to the system.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                    String alertTitle = null;
                    String alertMessage = null;
                    // Only location and storage have rationale texts. For background location both
                    // strings stay null, no dialog is built, and the request is made directly.
                    if ("android.permission.ACCESS_FINE_LOCATION"
                            .equals(permissionName) || "android.permission.ACCESS_COARSE_LOCATION"
                            .equals(permissionName)) {
                        alertTitle = AdUtils.getStringResource(this, "location_permission_explanation_title");
                        alertMessage = AdUtils.getStringResource(this, "location_permission_explanation_message");
                    } else if ("android.permission.WRITE_EXTERNAL_STORAGE"
                            .equals(permissionName)) {
                        alertTitle = AdUtils.getStringResource(this, "storage_permission_explanation_title");
                        alertMessage = AdUtils.getStringResource(this, "storage_permission_explanation_message");
                    }
                    // A dialog is built only when the message resource resolves to non-empty text.
                    // A missing title just leaves the dialog untitled.
                    if (!TextUtils.isEmpty(alertMessage)) {
                        alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                        if (!TextUtils.isEmpty(alertTitle)) {
                            alertDialog.setTitle(alertTitle);
                        }
                        // The dialog cannot be cancelled and has only a positive button, so
                        // pressing that button, which starts the request, is the only way forward.
                        alertDialog.setMessage(alertMessage)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.permission_explanation_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                requestPermission(permissionName);
                                            }
                                        });
                    }
                }

                if (alertDialog != null) {
                    alertDialog.show();
                } else {
                    requestPermission(permissionName);
                }
            } else {
                // The permission is already held, so the activity finishes with RESULT_OK and
                // sends no broadcast.
                finishGranted();
            }
        } else if (AdUtils.isAndroidNOrAbove()) {
            openDocumentTree();
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private void openDocumentTree() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(i, FOLDER_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == FOLDER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Taking the persistable permission keeps access to the tree after this activity ends.
            // The version check matches the API level that this call needs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && resultData != null && resultData.getData() != null) {
                getContentResolver().takePersistableUriPermission(resultData.getData(),
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (resultData != null) {
                sendUriBroadcast(resultData.getData());
            }
            finishGranted();
        } else if (requestCode == FOLDER_REQUEST_CODE) {
            sendUriBroadcast(null);
            finishDenied();
        }
    }

    @Override
    public void onBackPressed() {
        // Pressing back reports cancellation without sending a broadcast.
        finishDenied();
    }

    private void finishGranted() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void finishDenied() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting zero animations here, in onPause, onDestroy and finish stops the activity from
        // visibly sliding in or out.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(0, 0);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    private boolean hasPermission(String permissionName) {
        return PermissionUtils.hasPermission(getApplicationContext(), permissionName);
    }

    private boolean requestPermission(String permissionName) {
        // Maps the name back to a PermissionType. Callers here ignore the returned grant state.
        return requestPermissionIfNeeded(PermissionType.fromPermissionName(permissionName));
    }

    private boolean requestPermissionIfNeeded(PermissionType permissionType) {
        // Returns true without asking the system when the permission is already held.
        boolean hasPermission = PermissionUtils.hasPermission(this, permissionType.getPermissionName());
        if (!hasPermission) {
            // Marks a request as in progress on the SDK instance; onRequestPermissionsResult
            // clears it.
            setPermissionRequestInProgress(true);
            String[] permissionNames;
            String permissionName = permissionType.getPermissionName();
            // On Android 10 and above, background location is a separate permission. It is added
            // as a second entry only for fine or coarse requests, and only if the manifest
            // declares it. For example, a coarse request becomes [COARSE, BACKGROUND].
            if (AdUtils.isAndroid10OrAbove() &&
                    (permissionName.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permissionName
                            .equals(Manifest.permission.ACCESS_FINE_LOCATION)) && PermissionUtils
                    .isPermissionDeclared(getApplicationContext(),
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                permissionNames = new String[]{
                        permissionType.getPermissionName(),
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                };
            } else {
                permissionNames = new String[]{permissionType.getPermissionName()};
            }

            ActivityCompat.requestPermissions(this, permissionNames, PERMISSION_REQUEST_CODE);
        }
        return hasPermission;
    }

    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        setPermissionRequestInProgress(false);
        boolean hasBackgroundLocation = false;
        // The second grant result counts as background location only when a location permission
        // came first on Android 10 or above, which matches how requestPermissionIfNeeded built the
        // array.
        if (grantResults.length > 1) {
            if (AdUtils.isAndroid10OrAbove() && (permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION))) {
                hasBackgroundLocation = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
            }
        }
        // The first grant result decides between grant and denial. An empty grant array, which the
        // platform sends when a request is interrupted, counts as a denial.
        if (PERMISSION_REQUEST_CODE == requestCode) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(PermissionType.fromPermissionName(permissions[0]), hasBackgroundLocation);
                } else {
                    onPermissionDenied(PermissionType.fromPermissionName(permissions[0]));
                }
            } else {
                if (permissions.length >= 1) {
                    onPermissionDenied(PermissionType.fromPermissionName(permissions[0]));
                }
            }
        }
    }

    /**
     * The local broadcast reaches only receivers registered in this app's process.
     */
    private void sendResultBroadcast(boolean result, boolean hasBackgroundLocation) {
        LocalBroadcastManager
                .getInstance(getApplicationContext())
                .sendBroadcast(buildResultIntent(result, hasBackgroundLocation));
    }

    private void sendUriBroadcast(Uri uri) {
        LocalBroadcastManager
                .getInstance(getApplicationContext())
                .sendBroadcast(buildUriIntent(uri));
    }

    private Intent buildResultIntent(boolean result, boolean hasBackgroundLocation) {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra(BROADCAST_RESULT, result);
        intent.putExtra(BROADCAST_REQUEST_CODE, requestCode);
        intent.putExtra(BROADCAST_BACKGROUND_LOCATION, hasBackgroundLocation);
        return intent;
    }

    private Intent buildUriIntent(Uri uri) {
        Intent intent = new Intent(BROADCAST_ACTION);
        // An empty string means no folder was chosen.
        intent.putExtra(BROADCAST_RESULT, uri != null ? uri.toString() : "");
        intent.putExtra(BROADCAST_REQUEST_CODE, requestCode);
        return intent;
    }

    /**
     * permissionType is unused; the broadcast carries only the flags and the request code.
     */
    private void onPermissionGranted(PermissionType permissionType, boolean hasBackgroundLocation) {
        sendResultBroadcast(true, hasBackgroundLocation);
        finishGranted();
    }

    private void onPermissionDenied(PermissionType permissionType) {
        sendResultBroadcast(false, false);
        finishDenied();
    }

    private void setPermissionRequestInProgress(boolean value) {
        try {
            // Calls the SDK's setPermissionRequestInProgress by reflection with access forced
            // open. A null instance skips the call, and any failure, including a missing method,
            // is ignored.
            VerveAdSDK adSDK = VerveAdSDK.instance();
            if (adSDK != null) {
                Method setPermissionRequestInProgress = adSDK.getClass()
                        .getDeclaredMethod("setPermissionRequestInProgress", boolean.class);
                setPermissionRequestInProgress.setAccessible(true);
                setPermissionRequestInProgress.invoke(adSDK, value);
            }
        } catch (Exception ignore) {
        }
    }
}
