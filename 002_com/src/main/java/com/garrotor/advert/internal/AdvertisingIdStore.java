/*
 * Chooses and stores the identifier attached to outgoing requests. setIdentifiersWithPrefs asks
 * Google Play services for the advertising id. If it is available, the request gets that id and a
 * marker for limit ad tracking. Otherwise the request gets an SDK-generated UUID kept in both
 * SharedPreferences and a file on external storage. In either case the Play services result is
 * cached in preferences, and geofencing settings are updated when the limit-ad-tracking value
 * changes. setIdentifiersFromPrefs later rebuilds the same identifiers from that cache without
 * calling Play services.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.garrotor.advert.geofence.GeofenceSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class AdvertisingIdStore {
    private final static String SDK_ID_PREF = "v_id"; // key in prefs for keeping the SDK advertising id
    private final static String GOOGLE_ID_PREF = "g_id"; //key in prefs for keeping the google's Advertising Id
    private final static String GOOGLE_IS_LAT_PREF = "g_isLAT"; //key in prefs for keeping the google's Advertising Id's limit Ad tracking value

    private final static String FOLDER_NAME = "garrotor";
    private final static String FILE_NAME = "vid";
    /**
     * Both paths sit under the external storage root and are resolved once, in the constructor.
     * DeviceIdStore uses the same folder name, with a different file name.
     */
    private File dir;
    private File vidFile;

    /**
     * Only builds paths; the folder and file are created only when writeIdFile runs.
     */
    public AdvertisingIdStore() {
        String storagePath = Environment.getExternalStorageDirectory().getPath();
        dir = new File(storagePath, FOLDER_NAME);
        vidFile = new File(dir, FILE_NAME);
    }

    /**
     * method for retrieving google play services advertising  id from the shared preferences
     *
     * @param sharedPrefs
     *            the preferences
     * @return the advertising id
     */
    public String getGoogleId(SharedPreferences sharedPrefs) {
        // Returns null when nothing has been cached or when saveAdvertisingInfo last received null
        // info.
        return sharedPrefs.getString(GOOGLE_ID_PREF, null);
    }

    /**
     * retrieves the google play services limit ad tracking value from the preferences
     *
     * @param sharedPrefs
     *            the preferences
     * @return true if google play services reported limit ad tracking
     */
    public boolean isLimitAdTracking(SharedPreferences sharedPrefs) {
        // Defaults to false when nothing has been cached.
        return sharedPrefs.getBoolean(GOOGLE_IS_LAT_PREF, false);
    }

    /**
     * method for saving google play services advertising details
     *
     * @param context
     *            the context
     * @param sharedPrefs
     *            the preferences
     * @param info
     *            the IDClient.info variable that holds the advertising info
     */
    void saveAdvertisingInfo(Context context, SharedPreferences sharedPrefs, AdvertisingIdClient.Info info) {
        // Null info removes both cached keys, so setIdentifiersFromPrefs then falls back to the
        // SDK id.
        if (info != null) {
            sharedPrefs.edit().putString(GOOGLE_ID_PREF, info.getId()).putBoolean(GOOGLE_IS_LAT_PREF, info.isLimitAdTrackingEnabled()).commit();
        } else {
            sharedPrefs.edit().remove(GOOGLE_ID_PREF).remove(GOOGLE_IS_LAT_PREF).commit();
        }

        //process active geofencing Limit AdTracking changes
        boolean wasActiveGeofencingEnabled = GeofenceSettings.isActiveGeofencingEnabled(context);
        // Missing info counts as limit ad tracking being off.
        boolean isLimitAdTracking = info != null && info.isLimitAdTrackingEnabled();
        // Geofencing is touched only when the stored LAT flag differs from the new one. The
        // enabled state is read before and after the update, so the change callback fires only
        // when enabling actually flipped.
        boolean limitAdTrackingChanged = (GeofenceSettings.getActiveGeofencingLAT(context) != isLimitAdTracking);
        if (limitAdTrackingChanged) {
            GeofenceSettings.setActiveGeofencingLAT(context, isLimitAdTracking);
            if (wasActiveGeofencingEnabled != GeofenceSettings.isActiveGeofencingEnabled(context)) {
                GeofenceSettings.onActiveGeofencingEnabledStateChanged(context);
            }
        }
    }

    /**
     * get the SDK advertising id from shared preferences
     *
     * @param sharedPrefs
     *            the preferences
     * @return the advertising id
     */
    public String getSdkId(SharedPreferences sharedPrefs) {
        return sharedPrefs.getString(SDK_ID_PREF, null);
    }

    /**
     * method for saving the SDK advertising id
     *
     * @param sharedPrefs
     *            the shared preferences
     * @param id
     *            the advertising id
     */
    void saveSdkId(SharedPreferences sharedPrefs, String id) {
        // commit writes synchronously, so a following read in this process sees the new value.
        sharedPrefs.edit().putString(SDK_ID_PREF, id).commit();
    }

    /**
     * Returns null on any failure. The first three exception types are swallowed without logging;
     * any other exception is logged. The Play services call can block, so callers should keep this
     * off the main thread.
     */
    public AdvertisingIdClient.Info fetchAdvertisingInfo(Context context){
        AdvertisingIdClient.Info info = null;
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
        } catch (GooglePlayServicesNotAvailableException e) {
        } catch (GooglePlayServicesRepairableException e) {
        } catch (Exception e) {
            AdLog.warn("GooglePlayServices not available", e);
        }
        return info;
    }
    /**
     * Loads the SDK advertising id.
     * Checks SharedPreferences and the file and chooses the id to use. If one of them is missing,
     * the other one's id is stored on the missing. If both exist and are different, the file's
     * id is used and the shared preference's id is overwritten. If none exists, a new id is created
     * and stored in both SharedPreferences and the file.
     *
     * @param context The context.
     * @param sharedPrefs The shared preferences.
     * @return The id that was loaded.
     */
    public String loadSdkId(Context context, SharedPreferences sharedPrefs) {
        // Reconciles the two copies, and on a conflict the file wins. For example, prefs "a" with
        // file "b" yields "b" and rewrites prefs. Prefs "a" with no file yields "a" and writes the
        // file. No prefs with file "b" yields "b" and fills prefs.
        String id = null;

        AdLog.debug("Loading SdkAdvertisingId from SharedPreferences and file.");
        String prefId = getSdkId(sharedPrefs);
        String fileId = readIdFile();

        if (prefId != null) {
            // An id found in SharedPreferences. Lets try the file.
            if (fileId != null) {
                // An id found in the file. Check if they are the same.
                if (prefId.equals(fileId)) {
                    id = prefId;
                    AdLog.debug("SdkAdvertisingId found in SharedPreferences and file (" + id + ").");
                } else {
                    id = fileId;
                    AdLog.debug("SdkAdvertisingId found in SharedPreferences (" + prefId + ") but not the same as in file (" + fileId + "). Updating SharedPreferences.");
                    saveSdkId(sharedPrefs, id);
                }
            } else {
                // Id not found in the file. Write it.
                id = prefId;
                AdLog.debug("SdkAdvertisingId found in SharedPreferences (" + id + ") but not in file. Saving it to file.");
                writeIdFile(id);
            }
        } else {
            // Id not found in SharedPreferences. Lets try the file.
            if (fileId != null) {
                // An id found in the file. Store it in the shared preferences.
                id = fileId;
                AdLog.debug("SdkAdvertisingId not found in SharedPreferences but found in file (" + id + "). Updating SharedPreferences.");
                saveSdkId(sharedPrefs, id);
            } else {
                // No id found anywhere. Create one and put it in both SharedPreferences and the file.
                id = UUID.randomUUID().toString();
                AdLog.debug("SdkAdvertisingId not found.");
                AdLog.debug("New random SdkAdvertisingId (" + id + ") created. Updating SharedPreferences and saving it to file.");
                saveSdkId(sharedPrefs, id);
                writeIdFile(id);
            }
        }

        return id;
    }

    /**
     * Reads the SDK advertising id from the file on external storage.
     *
     * @return the advertising id from the file or null if not found.
     */
    private String readIdFile() {
        // A missing file means no id, and an empty file also gives null because result is never
        // assigned.
        if (!vidFile.exists())
            return null;

        RandomAccessFile rf = null;
        String result = null;

        try {
            try {
                rf = new RandomAccessFile(vidFile, "r");
                // Reads the whole file into one buffer sized from its length and decodes it with
                // the platform default charset.
                byte[] buff = new byte[(int)rf.length()];
                rf.readFully(buff);
                if (buff.length > 0)
                    result = new String(buff);
            } catch (FileNotFoundException e) {
                AdLog.warn("File cannot be opened.", e);
            } catch (IOException e) {
                AdLog.warn("I/O error.", e);
            }
        } finally {
            if (rf != null) {
                // Close errors are ignored because the result has already been read.
                try { rf.close(); } catch (IOException e) {}
            }
        }

        return result;
    }

    /**
     * Writes the SDK advertising id to a file on external storage. It overwrites the file.
     *
     * @param id The advertising id
     */
    private void writeIdFile(String id) {
        // Make sure the directory exists
        if (!dir.exists()) {
            // If the folder cannot be created, the id stays only in preferences, and the next load
            // tries to write the file again.
            if (!dir.mkdirs()) {
                AdLog.debug("Cannot create directory on external storage.");
                return;
            }
        }

        FileOutputStream fos = null;

        try {
            try {
                // Overwrites any earlier content. Failures are only logged, so callers never learn
                // that the write failed.
                fos = new FileOutputStream(vidFile);
                fos.write(id.getBytes());
            } catch (FileNotFoundException e) {
                AdLog.warn("File cannot be opened.", e);
            } catch (IOException e) {
                AdLog.warn("I/O error.", e);
            }
        } finally {
            if (fos != null) {
                try { fos.close(); } catch (IOException e) {}
            }
        }
    }

    public void setIdentifiers(BaseRequest event, Context context) {
        // Uses a private preferences file with a fixed name.
        setIdentifiersWithPrefs(event, context, context.getSharedPreferences("verveapi", Context.MODE_PRIVATE));
    }

    public void setIdentifiersWithPrefs(BaseRequest event, Context context, SharedPreferences prefs) {
        // The Play services id takes priority, and the SDK id is loaded, or created, only when
        // that id is unavailable.
        AdvertisingIdClient.Info adInfo = fetchAdvertisingInfo(context);
        if (adInfo != null) {
            event.setUi(adInfo.getId());
            // "gr" is sent for a Play services id with limit ad tracking on, "g" for one with it
            // off, and "v" below for the SDK id.
            event.setUis(adInfo.isLimitAdTrackingEnabled() ? "gr" : "g");

        } else {
            event.setUi(loadSdkId(context, prefs));
            event.setUis("v");
        }
        // Runs after the identifiers are set, including with null info, so stale cached Play
        // services values are cleared.
        saveAdvertisingInfo(context, prefs, adInfo);
    }

    /**
     * Reads only cached values. With no cached Play services id it uses the SDK id from
     * preferences, which is null if loadSdkId has never stored one; this method never creates an
     * id.
     */
    public void setIdentifiersFromPrefs(BaseRequest event, SharedPreferences prefs){
        String sdkId = getSdkId(prefs);
        String googleId = getGoogleId(prefs);
        boolean googleLAT = isLimitAdTracking(prefs);
        if (googleId != null) {
            event.setUi(googleId);
            event.setUis(googleLAT ? "gr" : "g");
        } else {
            event.setUi(sdkId);
            event.setUis("v");
        }
    }

}
