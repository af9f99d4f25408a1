/*
 * Exercises PackageUtils2 and PermissionUtils against the shadow PackageManager: package lookup,
 * labels, types and times, query flag sets, signature digests, declared services and permission
 * checks. setUp gives the app target SDK 35 and a declared but ungranted READ_PHONE_STATE.
 * installOther adds a second package with fixed times, a label, flags, a source path and one
 * signature, so each assertion traces back to those values.
 */
package cn.jiguang.commons.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import cn.jiguang.commons.collect.SDKStateManager;
import cn.jiguang.commons.config.SdkConstants;
import cn.jiguang.commons.config.UserSwitchManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Package and permission helpers over the shadow PackageManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageUtils2Test {
    private static final String OTHER = "com.example.other";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        SDKStateManager.getInstance().setAuthorized(true);
        // Target 35 is why hasLegacyStoragePermission and hasQueryAllPackagesPermission are false
        // below; the last test lowers the target to 29 to flip the second one.
        app.getApplicationInfo().targetSdkVersion = 35;
        // The permission is declared but not granted. hasPermissionDefined therefore sees it,
        // while hasPhoneStatePermission stays false until grantPermissions runs.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .requestedPermissions = new String[] {"android.permission.READ_PHONE_STATE"};
    }

    /**
     * Installs the other package with install time 1000, update time 2000, a source dir under
     * /data/app and one signature whose bytes are {1, 2}. The caller's label and flags set the app
     * name and the system type.
     */
    private PackageInfo installOther(String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = OTHER;
        info.firstInstallTime = 1000L;
        info.lastUpdateTime = 2000L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = OTHER;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = "/data/app/" + OTHER + "/base.apk";
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature("0102")});
        info.signingInfo = signingInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    @Test
    public void packageInfoNamesTypesAndTimes() {
        assertEquals(app.getPackageName(), PackageUtils2.getSelfPackageInfo().packageName);
        // The label is longer than 30 ASCII characters, and getAppName keeps only its first 30.
        installOther("An application label that is longer than thirty bytes", 0);
        PackageInfo other = PackageUtils2.getPackageInfo(OTHER, false);
        assertEquals(OTHER, other.packageName);
        assertEquals("An application label that is l", PackageUtils2.getAppName(other));
        // A true gate gives type 0 for a non-system app. A false gate makes the helpers return
        // their empty values instead: -1 for the type and 0 for the update time.
        assertEquals(0, PackageUtils2.getPackageType(other, true));
        assertEquals(-1, PackageUtils2.getPackageType(other, false));
        assertFalse(PackageUtils2.isSystemApp(other));
        assertEquals(1000L, PackageUtils2.getFirstInstallTime(other, true));
        assertEquals(2000L, PackageUtils2.getLastUpdateTime(other, true));
        assertEquals(0L, PackageUtils2.getLastUpdateTime(other, false));
        assertNull(PackageUtils2.getPackageInfo("com.example.absent", false));
    }

    @Test
    public void systemFlagsGiveTheSystemTypes() {
        PackageInfo system = installOther("sys", ApplicationInfo.FLAG_SYSTEM);
        assertEquals(1, PackageUtils2.getPackageType(system, true));
        assertTrue(PackageUtils2.isSystemApp(system));
        // The type rises from 1 with FLAG_SYSTEM to 2 once FLAG_UPDATED_SYSTEM_APP is added. With
        // no flags at all, a source dir under /system/ still gives 3.
        system.applicationInfo.flags |= ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        assertEquals(2, PackageUtils2.getPackageType(system, true));
        system.applicationInfo.flags = 0;
        system.applicationInfo.sourceDir = "/system/app/x.apk";
        assertEquals(3, PackageUtils2.getPackageType(system, true));
    }

    @Test
    public void flagsFollowTheSignatureAndPermissionGates() {
        // With both switches on, the default flags combine 4 with the signature bits and 4096;
        // turning off 1038 and 1300 leaves only 4.
        int withSignatures = PackageUtils2.getPackageFlags(false);
        assertEquals(4 | 134217792 | 4096, withSignatures);
        UserSwitchManager.getInstance().setEnabled(1038, false);
        UserSwitchManager.getInstance().setEnabled(1300, false);
        assertEquals(4, PackageUtils2.getPackageFlags(false));
        // requested signature and permission bits are dropped, the rest kept
        assertEquals(4 | 1, PackageUtils2.buildPackageFlags(false, false, 64 | 4096 | 1, false));
        // The switch singleton outlives the test, so both ids are turned back on for the tests
        // that follow.
        UserSwitchManager.getInstance().setEnabled(1038, true);
        UserSwitchManager.getInstance().setEnabled(1300, true);
    }

    @Test
    public void signatureDigestsAreColonSeparatedHex() {
        PackageInfo other = installOther("x", 0);
        assertEquals(CertDigestUtils.toHexString(CertDigestUtils.md5(new byte[] {1, 2}), ':'),
                PackageUtils2.getMd5Signature(other, true));
        assertEquals(CertDigestUtils.toHexString(CertDigestUtils.sha256(new byte[] {1, 2}), ':'),
                PackageUtils2.getSha256Signature(other, true));
        assertEquals(CertDigestUtils.toHexString(CertDigestUtils.sha1(new byte[] {1, 2}), ':'),
                PackageUtils2.getSha1Signature(other, true));
        assertEquals("", PackageUtils2.getSha1Signature(other, false));
    }

    @Test
    public void serviceComponentFlagsFindTheDeclaredServices() {
        shadowOf(app.getPackageManager()).addOrUpdateService(serviceInfo(SdkConstants.PRIMARY_SERVICE_CLASS));
        shadowOf(app.getPackageManager()).addOrUpdateService(serviceInfo(SdkConstants.TERTIARY_SERVICE_CLASS));
        // The primary and tertiary services are declared and the secondary is not, giving 6; the
        // false gate gives 0.
        assertEquals(6, PackageUtils2.getServiceComponentFlags(app.getPackageName(), true));
        assertEquals(0, PackageUtils2.getServiceComponentFlags(app.getPackageName(), false));
    }

    private android.content.pm.ServiceInfo serviceInfo(String name) {
        android.content.pm.ServiceInfo info = new android.content.pm.ServiceInfo();
        info.packageName = app.getPackageName();
        info.name = name;
        info.applicationInfo = app.getApplicationInfo();
        return info;
    }

    @Test
    public void permissionsGrantedDeniedAndDeclared() {
        assertFalse(PermissionUtils.hasPhoneStatePermission());
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_COARSE_LOCATION");
        assertTrue(PermissionUtils.checkPermission("android.permission.READ_PHONE_STATE"));
        // Coarse location alone satisfies hasLocationPermission but not hasFineLocationPermission.
        assertTrue(PermissionUtils.hasLocationPermission());
        assertFalse(PermissionUtils.hasFineLocationPermission());
        assertFalse(PermissionUtils.hasBluetoothPermission());
        assertFalse(PermissionUtils.hasLegacyStoragePermission()); // API 35
        assertTrue(PermissionUtils.hasPermissionDefined("android.permission.READ_PHONE_STATE"));
        assertFalse(PermissionUtils.hasWifiStatePermission());
        // targeting API 35 without declaring QUERY_ALL_PACKAGES
        assertFalse(PermissionUtils.hasQueryAllPackagesPermission());
        // QUERY_ALL_PACKAGES is still undeclared; lowering the target to 29 alone makes the check
        // pass.
        app.getApplicationInfo().targetSdkVersion = 29;
        assertTrue(PermissionUtils.hasQueryAllPackagesPermission());
    }
}
