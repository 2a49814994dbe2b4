/*
 * Links each permission kind the SDK can request to its Android manifest permission string, and
 * offers a reverse lookup by that string.
 */
package com.garrotor.advert.permissions;

import android.Manifest;

public enum PermissionType {
    FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION), COARSE_LOCATION(
            Manifest.permission.ACCESS_COARSE_LOCATION), BACKGROUND_LOCATION(
            Manifest.permission.ACCESS_BACKGROUND_LOCATION), WRITE_STORAGE(
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

    private final String permissionName;

    PermissionType(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public static PermissionType fromPermissionName(String permissionName) {
        for (PermissionType permissionType : values()) {
            if (permissionType.permissionName.equals(permissionName)) {
                return permissionType;
            }
        }

        // An unknown name, or null, returns null instead of throwing.
        return null;
    }
}
