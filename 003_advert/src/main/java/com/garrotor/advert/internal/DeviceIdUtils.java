package com.garrotor.advert.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Manages the two device IDs:
 * <ul>
 *     <li>Google Advertising ID, a.k.a. ADID</li>
 *     <li>Verve Advertising ID, a.k.a. VID</li>
 * </ul>
 *
 */
public class DeviceIdUtils {
    /**
     * Both paths are fixed when the object is built, under the root of external storage, so the
     * directory and the file are shared by every app that uses the same folder name.
     */
    private File appDir;
    private File vidFile;

    public DeviceIdUtils() {
        // Reads the storage root once, here. A later change of the external storage location is
        // not picked up by this instance.
        String path = Environment.getExternalStorageDirectory().getPath();
        appDir = new File(path, "garrotor");
        vidFile = new File(appDir, "vid");
    }

    /**
     * Reads the Google Advertising ID from the shared preferences.
     * @param prefs The shared preferences to read from.
     * @return The stored Google Advertising ID, or null if none is stored.
     */
    public String getGoogleAdvertisingIdFromPref(final SharedPreferences prefs) {
        return prefs.getString("g_id", null);
    }

    public boolean getGoogleAdvertisingIsLATFromPref(final SharedPreferences prefs) {
        return prefs.getBoolean("g_isLAT", false);
    }

    /**
     * A null info removes both keys rather than keeping the old values. This way
     * setRequestUIDFromPreferences falls back to the Verve ID once Google Play Services stops
     * answering.
     */
    void storeGoogleAdvertisingIdInfo(Context c, final SharedPreferences prefs, final AdvertisingIdClient.Info info) {
        if (info != null) {
            prefs.edit().putString("g_id", info.getId())
                    .putBoolean("g_isLAT", info.isLimitAdTrackingEnabled())
                    .apply();
        } else {
            prefs.edit().remove("g_id").remove("g_isLAT").apply();
        }
    }

    public String getVerveAdvertisingIdFromPref(final SharedPreferences prefs) {
        return prefs.getString("v_id", null);
    }

    void storeVerveAdvertisingIdToPref(final SharedPreferences prefs, String uid) {
        prefs.edit().putString("v_id", uid).apply();
    }

    /**
     * Fetches the Google Advertising ID for the device along with the "Limit Advertising Tracking" information.<br/>
     * If an error occurs, a null value will be returned in that case.
     *
     * @param context The context which to obtain the information about.
     * @return An AdvertisingIdClient.Info object with information about the ID and the LAT flag, or null if an error occurred.
     */
    public AdvertisingIdClient.Info getGoogleAdvertisingIdInfo(final Context context) {
        // Every failure ends with a null result, so callers treat "no Play Services" and "call
        // failed" alike. Calling from the main thread makes the library throw
        // IllegalStateException, which reaches the last catch.
        AdvertisingIdClient.Info info = null;

        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException ex) {
            // Unrecoverable error. Connection to Google Play Services failed.
        } catch (GooglePlayServicesNotAvailableException ex) {
            // Google Play Services is not available on the device.
        } catch (GooglePlayServicesRepairableException ex) {
            // Google Play Services is not available now, but user can fix this.
        } catch (Exception ex) {
            Logger.logWarning("GooglePlayServices not available", ex);
        }

        return info;
    }

    /**
     * Returns the Verve Advertising ID. The logic is following:
     * <ul>
     * <li>ID is loaded from SharedPreferences and from the file in the external storage.</li>
     * <li>If both are found but differ, the ID from the file is used and SharedPreferences are updated.</li>
     * <li>If only one is found, it is used and stored to the other place.</li>
     * <li>If nothing found, a random UUID is generated and stored to the SharedPreferences and the external file.</li>
     * </ul>
     * 
     * @return The Verve Advertising ID
     */
    public String loadOrCreateVerveAdvertisingId(final Context context, final SharedPreferences prefs) {
        // The file takes priority over SharedPreferences. The file sits outside the app's private
        // data, so it can outlive a reinstall and keep the ID stable.
        Logger.logDebug("Loading VerveAdvertisingId from SharedPreferences and file.");
        String uid = null;
        String uidFromPrefs = getVerveAdvertisingIdFromPref(prefs);
        String uidFromFile = readVerveAdvertisingIdFromFile();
        
        if (uidFromPrefs != null) {
            if (uidFromFile != null) {
                // The comparison is exact. Any extra byte in the file, such as a trailing newline,
                // counts as a mismatch, and the file value then replaces the stored one.
                if (uidFromPrefs.equals(uidFromFile)) {
                    Logger.logDebug("VerveAdvertisingId found in SharedPreferences and file (" + uidFromPrefs + ").");
                    uid = uidFromPrefs;                    
                } else {
                    Logger.logDebug("VerveAdvertisingId found in SharedPreferences (" + uidFromPrefs + ") but not the same as in file (" + 
                            uidFromFile + "). Updating SharedPreferences.");
                    uid = uidFromFile;
                    storeVerveAdvertisingIdToPref(prefs, uid);
                }
            } else {
                Logger.logDebug("VerveAdvertisingId found in SharedPreferences (" + uidFromPrefs + ") but not in file. Saving it to file.");
                uid = uidFromPrefs;
                writeVerveAdvertisingIdToFile(uid);
            }
        } else {
            if (uidFromFile != null) {
                Logger.logDebug("VerveAdvertisingId not found in SharedPreferences but found in file (" + uidFromFile + "). Updating SharedPreferences.");
                uid = uidFromFile;
                storeVerveAdvertisingIdToPref(prefs, uid);
            } else {
                // Not found
                Logger.logDebug("VerveAdvertisingId not found.");

                // Generate random UUID
                uid = UUID.randomUUID().toString();
                Logger.logDebug("New random VerveAdvertisingId (" + uid + ") created. Updating SharedPreferences and saving it to file.");
                storeVerveAdvertisingIdToPref(prefs, uid);
                writeVerveAdvertisingIdToFile(uid);
            }
        }

        return uid;
    }
    
    /**
     * Returns null when the file is absent or cannot be read, so an unreadable file is treated
     * like a missing one and never blocks ID creation.
     */
    private String readVerveAdvertisingIdFromFile() {
        if (!vidFile.exists()) {
            return null;
        }
        
        RandomAccessFile file = null;
        String verveAdvertisingId = null;
        try {
            file = new RandomAccessFile(vidFile, "r");            
            // The whole file is the ID. Its contents are decoded with the platform default
            // charset, the same one the write side uses.
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            verveAdvertisingId = new String(bytes);
        } catch (FileNotFoundException e) {
            Logger.logWarning("File cannot be opened.", e);
        } catch (IOException e) {
            Logger.logWarning("I/O error.", e);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {}
            }
        }
        
        return verveAdvertisingId;
    }
    
    /**
     * Write failures are only logged. The caller still returns the ID, which then lives only in
     * SharedPreferences.
     */
    private void writeVerveAdvertisingIdToFile(String verveAdvertisingId) {
        if (!appDir.exists()) {
            boolean created = appDir.mkdirs();
            if (!created) {
                Logger.logDebug("Cannot create directory on external storage.");
                return;
            }
        }
        
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(vidFile);
            fos.write(verveAdvertisingId.getBytes());
        } catch (FileNotFoundException e) {
            Logger.logWarning("File cannot be opened.", e);
        } catch (IOException e) {
            Logger.logWarning("I/O error.", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {}
            }
        }
    }


    /**
     * Sets the request UID using the Google Advertising ID, or the Verve Advertising ID if the former is not available.
     *
     * @param request The request object to populate.
     * @param context Your android context.
     */
    public void setRequestUID(BaseRequest request, final Context context) {
        setRequestUID(request, context, context.getSharedPreferences("verveapi", Context.MODE_PRIVATE));
    }

    /**
     * Sets the request UID using the Google Advertising ID, or the Verve Advertising ID if the former is not available.
     *
     * @param request The request object to populate.
     * @param context Your android context.
     * @param prefs The shared preferences in which the IDs are stored.
     */
    public void setRequestUID(BaseRequest request, final Context context, final SharedPreferences prefs) {
        // Prefers the Google ID. The Verve ID is loaded, or created and written to storage, only
        // when the Google info is null.
        AdvertisingIdClient.Info verveIdInfo = getGoogleAdvertisingIdInfo(context);
        if (verveIdInfo != null) {
            request.setUi(verveIdInfo.getId());
            // "gr" marks a Google ID with Limit Ad Tracking on, "g" marks one with it off, and "v"
            // marks a Verve ID.
            request.setUis(verveIdInfo.isLimitAdTrackingEnabled() ? "gr" : "g");
        } else {
            // This appears that Google Play Services is not present on the device.
            String id = loadOrCreateVerveAdvertisingId(context, prefs);
            request.setUi(id);
            request.setUis("v");
        }
        // Runs on both branches, so the cached Google values always reflect this latest call,
        // including clearing them when it failed.
        storeGoogleAdvertisingIdInfo(context, prefs, verveIdInfo);
    }

    /**
     * Uses cached values only, with no Play Services call and no file access. If no Verve ID has
     * ever been stored, setUi gets null while setUis still gets "v".
     */
    public void setRequestUIDFromPreferences(BaseRequest request, final SharedPreferences prefs) {
        String verveId = getVerveAdvertisingIdFromPref(prefs);
        String googleId = getGoogleAdvertisingIdFromPref(prefs);
        boolean googleIsLAT = getGoogleAdvertisingIsLATFromPref(prefs);

        if (googleId != null) {
            request.setUi(googleId);
            request.setUis(googleIsLAT ? "gr" : "g");
        } else {
            request.setUi(verveId);
            request.setUis("v");
        }
    }
}
