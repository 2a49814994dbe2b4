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

/**
 * Old implementation of the DeviceIdUtils class that generated the device IDs.
 */
public class DeviceIdUtils_old {
    /**
     * Uses the file "id" in the same directory as DeviceIdUtils' "vid", so the old and new IDs
     * never overwrite each other.
     */
    private File appDir;
    private File idFile;

    @Deprecated
    public DeviceIdUtils_old() {
        String path = Environment.getExternalStorageDirectory().getPath();
        appDir = new File(path, "garrotor");
        idFile = new File(appDir, "id");
    }

    /**
     * Returns the Device ID. The logic is following:
     * <ul>
     * <li>Device ID is loaded from SharedPreferences and from the file in the external storage.</li>
     * <li>If both are found but differ, the ID from the file is used and SharedPreferences are updated.</li>
     * <li>If only one is found, it is used and stored to the other place.</li>
     * <li>If nothing found, it is generated from ANDROID_ID. In case that ANDROID_ID is not available, random UUID function is used instead.</li>
     * </ul>
     * 
     * @return Device ID - md5 hash of ANDROID_ID, if ANDROID_ID is usable, otherwise it's random UUID
     */
    public String loadOrCreateDeviceId(final Context context, final SharedPreferences prefs) {
        Logger.logDebug("Loading DeviceId from SharedPreferences and file.");
        String uid = null;
        // Stored under key "uid", separate from the "v_id" key of the newer class.
        String uidFromPrefs = prefs.getString("uid", null);
        String uidFromFile = readDeviceIdFromFile();
        
        if (uidFromPrefs != null) {
            if (uidFromFile != null) {
                if (uidFromPrefs.equals(uidFromFile)) {
                    Logger.logDebug("DeviceId found in SharedPreferences and file (" + uidFromPrefs + ").");
                    uid = uidFromPrefs;                    
                } else {
                    Logger.logDebug("DeviceId found in SharedPreferences (" + uidFromPrefs + ") but not the same as in file (" + 
                            uidFromFile + "). Updating SharedPreferences.");
                    uid = uidFromFile;
                    prefs.edit().putString("uid", uid).apply();
                }
            } else {
                Logger.logDebug("DeviceId found in SharedPreferences (" + uidFromPrefs + ") but not in file. Saving it to file.");
                uid = uidFromPrefs;
                writeDeviceIdToFile(uid);
            }
        } else {
            if (uidFromFile != null) {
                Logger.logDebug("DeviceId not found in SharedPreferences but found in file (" + uidFromFile + "). Updating SharedPreferences.");
                uid = uidFromFile;
                prefs.edit().putString("uid", uid).apply();
            } else {
                // Not found
                Logger.logDebug("DeviceId not found.");
                
                // Retrieve system stuff
                // - first, try to take the unique ANDROID_ID
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Null, empty and the two listed literals are all rejected alike. Only other
                // values are hashed, so a device in any of those cases gets a random UUID instead.
                if (androidId != null && androidId.length() != 0 && !androidId.equals("dead00beef") && !androidId.equals("9774d56d682e549c")) {
                    // The hashed form is 32 lowercase hex characters. A random UUID string is 36
                    // characters with hyphens, so the two kinds of ID can be told apart by shape.
                    uid = md5Hash(androidId);
                    Logger.logDebug("New ANDROID_ID DeviceId (" + uid + ") created.");
                } else {
                    // - fallback to the random id, if ANDROID_ID is a known shared value or non-existing
                    uid = UUID.randomUUID().toString();
                    Logger.logDebug("New random DeviceId (" + uid + ") created.");
                }
                
                Logger.logDebug("Updating SharedPreferences and saving it to file.");
                prefs.edit().putString("uid", uid).apply();
                writeDeviceIdToFile(uid);
            }
        }
        
        return uid;
    }
    
    private String readDeviceIdFromFile() {
        if (!idFile.exists()) {
            return null;
        }
        
        RandomAccessFile file = null;
        String deviceId = null;
        try {
            file = new RandomAccessFile(idFile, "r");            
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            if (bytes.length > 0) {
                deviceId = new String(bytes);
            }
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
        
        return deviceId;
    }
    
    private void writeDeviceIdToFile(String deviceId) {
        if (!appDir.exists()) {
            boolean created = appDir.mkdirs();
            if (!created) {
                Logger.logDebug("Cannot create directory on external storage.");
                return;
            }
        }
        
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(idFile);
            fos.write(deviceId.getBytes());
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
     * Returns null for null input. Callers here only pass non-null values.
     */
    private String md5Hash(String toHash) {
        if (toHash == null) {
            return null;
        }
        
        MessageDigest digest;
        try {
            // Every Java platform is required to provide MD5, so this exception marks a broken
            // runtime rather than a case to recover from.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("We need md5", e);
        }
        
        // getBytes uses the platform default charset. Hashing the same ANDROID_ID under another
        // charset could give a different ID.
        digest.update(toHash.getBytes());
        // Signum 1 keeps the value positive even when the first digest byte has its high bit set.
        // toString(16) drops leading zeros, though.
        String bigInteger = new BigInteger(1, digest.digest()).toString(16);

        // Restores the dropped zeros. For example, a digest starting with byte 0x0a prints as 31
        // digits and is padded back to 32.
        while (bigInteger.length() < 32) {
            bigInteger = "0" + bigInteger;
        }

        return bigInteger;
    }
    
    /**
     * Checks whether the specified device ID is a MD5 hash of the ANDROID_ID.
     * @param context - android context (from which the ANDROID_ID is taken)
     * @param deviceId - ID to check 
     * @return true if the specified device ID equals the MD5 hash of the ANDROID_ID, false otherwise or if the ID is <code>null</code>
     */
    public boolean isDeviceIdMD5HashOfAndroidId(Context context, String deviceId) {
    	// Compares against the hash of the current ANDROID_ID. An ID produced by the random UUID
    	// fallback never matches, because it is 36 characters long.
    	if (deviceId == null) {
    		return false;
    	}
	    String androidIdMD5Hash = "";
	    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	    if (androidId != null && androidId.length() > 0) {
	        androidIdMD5Hash = md5Hash(androidId);
	    }
	    return deviceId.equals(androidIdMD5Hash);
    }
}
