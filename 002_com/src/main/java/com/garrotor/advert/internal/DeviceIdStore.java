/*
 * Keeps a device identifier stable across SharedPreferences and a file on external storage, using
 * the same reconciliation as the SDK advertising id. The file wins on a conflict, and a missing
 * copy is restored from the other. A new id is the MD5 hex of ANDROID_ID when that value is
 * usable, and a random UUID otherwise. matchesAndroidId lets callers test whether a stored id was
 * derived from the current ANDROID_ID.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceIdStore {
    private static final String DEVICE_ID_PREF = "uid"; // key in prefs for keeping the DeviceId
    private static final String FOLDER_NAME = "garrotor";
    /**
     * Same folder as the advertising id file but a different name, so both ids can exist side by
     * side.
     */
    private static final String FILE_NAME = "id";
    private File dir;
    private File idFile;

    @Deprecated
    public DeviceIdStore() {
        String storagePath = Environment.getExternalStorageDirectory().getPath();
        dir = new File(storagePath, FOLDER_NAME);
        idFile = new File(dir, FILE_NAME);
    }

    /**
     * Loads the DeviceId.
     * Checks SharedPreferences and the file and chooses the id to use. If one of them is missing,
     * the other one's id is stored on the missing. If both exist and are different, the file's
     * id is used and the shared preference's id is overwritten. If none exists, a new id is created
     * and stored in both SharedPreferences and the file.
     *
     * @param context The context.
     * @param sharedPrefs The shared preferences.
     * @return The id that was loaded.
     */
    public String loadDeviceId(Context context, SharedPreferences sharedPrefs) {
        String id = null;

        AdLog.debug("Loading DeviceId from SharedPreferences and file.");
        String prefId = sharedPrefs.getString(DEVICE_ID_PREF, null);
        String fileId = readDeviceIdFile();

        // Same decision table as the advertising id. For example, prefs "a" with file "b" yields
        // "b" and overwrites prefs.
        if (prefId != null) {
            // An id found in SharedPreferences. Lets try the file.
            if (fileId != null) {
                // An id found in the file. Check if they are the same.
                if (prefId.equals(fileId)) {
                    id = prefId;
                    AdLog.debug("DeviceId found in SharedPreferences and file (" + id + ").");
                } else {
                    id = fileId;
                    AdLog.debug("DeviceId found in SharedPreferences (" + prefId + ") but not the same as in file (" + fileId + "). Updating SharedPreferences.");
                    sharedPrefs.edit().putString(DEVICE_ID_PREF, id).commit();
                }
            } else {
                // Id not found in the file. Write it.
                id = prefId;
                AdLog.debug("DeviceId found in SharedPreferences (" + id + ") but not in file. Saving it to file.");
                writeDeviceIdFile(id);
            }
        } else {
            // Id not found in SharedPreferences. Lets try the file.
            if (fileId != null) {
                // An id found in the file. Store it in the shared preferences.
                id = fileId;
                AdLog.debug("DeviceId not found in SharedPreferences but found in file (" + id + "). Updating SharedPreferences.");
                sharedPrefs.edit().putString(DEVICE_ID_PREF, id).commit();
            } else {
                // No id found anywhere. Create one and put it in both SharedPreferences and the file.
                AdLog.debug("DeviceId not found.");
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Null, empty and two fixed values are rejected, and those cases fall through to a
                // random UUID.
                if (androidId != null && androidId.length() != 0 && !androidId.equals("dead00beef") && !androidId.equals("9774d56d682e549c")) {
                    // Stores the 32-character hex MD5 rather than the raw ANDROID_ID. This is what
                    // matchesAndroidId later compares against.
                    id = md5(androidId);
                    AdLog.debug("New ANDROID_ID DeviceId (" + id + ") created.");
                } else {
                    id = UUID.randomUUID().toString();
                    AdLog.debug("New random DeviceId (" + id + ") created.");
                }

                AdLog.debug("Updating SharedPreferences and saving it to file.");
                // Written to both places so the next load finds matching copies.
                sharedPrefs.edit().putString(DEVICE_ID_PREF, id).commit();
                writeDeviceIdFile(id);
            }
        }

        return id;
    }

    /**
     * Reads the DeviceId from the file on external storage.
     *
     * @return DeviceId from the file or null if not found.
     */
    private String readDeviceIdFile() {
        // A missing or empty file gives null, which loadDeviceId treats as absent.
        if (!idFile.exists())
            return null;

        RandomAccessFile rf = null;
        String result = null;

        try {
            try {
                rf = new RandomAccessFile(idFile, "r");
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
                try { rf.close(); } catch (IOException e) {}
            }
        }

        return result;
    }

    /**
     * Writes the DeviceId to a file on external storage. It overwrites the file.
     *
     * @param id The DeviceId
     */
    private void writeDeviceIdFile(String id) {
        // Make sure the directory exists
        if (!dir.exists()) {
            // When the folder cannot be made, the id survives only in preferences, and the next
            // load retries the file write.
            if (!dir.mkdirs()) {
                AdLog.debug("Cannot create directory on external storage.");
                return;
            }
        }

        FileOutputStream fos = null;

        try {
            try {
                // Replaces the whole file. Errors are logged and not rethrown.
                fos = new FileOutputStream(idFile);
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

    /**
     * @return MD5 of the input string
     */
    private String md5(String input) {

        if (input == null) {
            return null;
        }

        MessageDigest algo;
        try {
            // A missing MD5 provider is treated as unrecoverable and surfaces as an unchecked
            // exception.
            algo = MessageDigest.getInstance("MD5");

        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("We need md5", e);
        }
        algo.update(input.getBytes());
        // Signum 1 makes the digest read as positive, but toString(16) drops leading zeros. A
        // digest whose first byte is 0x0a gives 31 characters, and the loop pads it back to 32.
        String md5 = new BigInteger(1, algo.digest()).toString(16);

        while (md5.length() < 32) {
            md5 = "0" + md5;
        }

        return md5;

    }

    /**
     * Tests whether the specified id matches the current android_id.
     *
     * @param context The context.
     * @param id The id.
     * @return true if md5(android_id) matches the id, false otherwise
     */
    public boolean matchesAndroidId(Context context, String id) {
        // A null id never matches
        if (id == null) {
            // Checked before anything else, so equals below is never called on null.
            return false;
        }

        String androidIdMd5 = "";
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),  android.provider.Settings.Secure.ANDROID_ID);
        // When ANDROID_ID is null or empty, no hash is computed, so a 32-character hashed id
        // cannot match.
        if (androidId != null && androidId.length() > 0) {
            androidIdMd5 = md5(androidId);
        }
        return id.equals(androidIdMd5);
    }
}
