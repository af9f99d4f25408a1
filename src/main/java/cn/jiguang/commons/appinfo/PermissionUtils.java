/*
 * Answers whether the app holds or declares permissions. checkPermission treats everything as
 * granted below API 23. On newer devices it uses the runtime grant for apps targeting 23 or
 * higher, and the app-op mode for older targets. hasPermissionDefined only scans the app's
 * manifest request list through PackageUtils2, and the named helpers wrap one of these two checks
 * for a fixed permission.
 */
package cn.jiguang.commons.appinfo;

import android.app.AppOpsManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.commons.log.Logger;

public abstract class PermissionUtils {
    /**
     * Returns false on any error. For legacy targets, a permission with no app-op mapping counts
     * as granted.
     */
    public static boolean checkPermission(String permission) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            }
            if (ContextHolder.getContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                return ContextHolder.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
            String permissionToOp = AppOpsManager.permissionToOp(permission);
            if (permissionToOp == null) {
                return true;
            }
            return ((AppOpsManager) ContextHolder.getContext().getSystemService("appops")).noteProxyOpNoThrow(permissionToOp, ContextHolder.getContext().getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable th) {
            Logger.warn("PermissionUtils", "checkPermission error: " + th.getMessage());
            return false;
        }
    }

    /**
     * Scans requestedPermissions of the app's own info. If that array is null, the loop throws and
     * the catch returns false.
     */
    public static boolean hasPermissionDefined(String permission) {
        if (TextUtils.isEmpty(permission)) {
            return false;
        }
        try {
            PackageInfo selfPackageInfo = PackageUtils2.getSelfPackageInfo();
            if (selfPackageInfo == null) {
                return false;
            }
            for (String requested : selfPackageInfo.requestedPermissions) {
                if (permission.equals(requested)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable th) {
            Logger.warn("PermissionUtils", "hasPermissionDefined error: " + th.getMessage());
            return false;
        }
    }

    /**
     * When either the device or the target SDK is below API 30, this returns true. Otherwise it
     * depends on the manifest declaring QUERY_ALL_PACKAGES, not on a runtime grant.
     */
    public static boolean hasQueryAllPackagesPermission() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return true;
            }
            if (ContextHolder.getContext().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R) {
                return true;
            }
            return hasPermissionDefined("android.permission.QUERY_ALL_PACKAGES");
        } catch (Throwable unused) {
            return false;
        }
    }

    /**
     * True only on API 28 and lower; from API 29 it is false whatever is granted.
     */
    public static boolean hasLegacyStoragePermission() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && (hasReadStoragePermission() || hasWriteStoragePermission());
    }

    /**
     * Uses the manifest check rather than checkPermission, so declaring the permission is enough.
     */
    public static boolean hasWifiStatePermission() {
        return hasPermissionDefined("android.permission.ACCESS_WIFI_STATE");
    }

    public static boolean hasFineLocationPermission() {
        return checkPermission("android.permission.ACCESS_FINE_LOCATION");
    }

    public static boolean hasCoarseLocationPermission() {
        return checkPermission("android.permission.ACCESS_COARSE_LOCATION");
    }

    /**
     * Either the fine or the coarse grant is enough.
     */
    public static boolean hasLocationPermission() {
        return hasFineLocationPermission() || hasCoarseLocationPermission();
    }

    public static boolean hasReadStoragePermission() {
        return checkPermission("android.permission.READ_EXTERNAL_STORAGE");
    }

    public static boolean hasWriteStoragePermission() {
        return checkPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public static boolean hasPhoneStatePermission() {
        return checkPermission("android.permission.READ_PHONE_STATE");
    }

    public static boolean hasBluetoothPermission() {
        return checkPermission("android.permission.BLUETOOTH");
    }

    public static boolean hasBluetoothAdminPermission() {
        return checkPermission("android.permission.BLUETOOTH_ADMIN");
    }
}
