package cn.jiguang.commons.appinfo;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.commons.config.SdkConstants;
import cn.jiguang.commons.collect.DataCollectionController;
import cn.jiguang.commons.log.Logger;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * Package metadata lookups with small in-memory caches. Which PackageManager flags are used
 * depends on data-collection authorization.
 */
public abstract class PackageUtils2 {
    private static final ConcurrentHashMap packageInfoCache = new ConcurrentHashMap();
    private static final ConcurrentHashMap signatureCache = new ConcurrentHashMap();
    private static final ConcurrentHashMap appNameCache = new ConcurrentHashMap();
    private static final AtomicReference cachedFlags = new AtomicReference(null);
    private static String cachedPackageName = "";
    private static volatile Object binderPackageManager;

    /**
     * When z3 is true, flags are returned exactly as given. For the current package without z3,
     * the full fixed mask is added. For other packages, bit 4 is always set. Signature bits (64,
     * plus 134217728 on API 28+) and the permissions bit 4096 are added or kept only when the
     * matching authorization check passes.
     */
    public static int buildPackageFlags(boolean z, boolean z2, int i, boolean z3) {
        if (z) {
            if (z3) {
                return i;
            }
            return getBaseFlags() | 4239 | i;
        }
        DataCollectionController controller = DataCollectionController.getInstance();
        boolean shouldCollectWithAuth = controller.shouldCollectWithAuth(1038, z2);
        boolean shouldCollectWithAuth2 = controller.shouldCollectWithAuth(1300, z2);
        int i2 = 4;
        if (shouldCollectWithAuth) {
            i2 = 4 | getBaseFlags();
        }
        if (shouldCollectWithAuth2) {
            i2 |= 4096;
        }
        if (i != 0) {
            if (!shouldCollectWithAuth) {
                // Below API 28 only bit 64 is cleared. From 28, both signature bits are cleared.
                int i3 = i & -65;
                i = Build.VERSION.SDK_INT >= 28 ? i & -134217793 : i3;
            }
            if (!shouldCollectWithAuth2) {
                i &= -4097;
            }
            i2 |= i;
        }
        return i2;
    }

    public static int getPackageFlags(boolean z) {
        return buildPackageFlags(false, z, 0, false);
    }

    private static int getBaseFlags() {
        return Build.VERSION.SDK_INT >= 28 ? 134217792 : 64;
    }

    /**
     * A nonzero request is merged with the full mask on every call. Zero uses one lazily built
     * shared value. If the CAS loses a race, the winner's value is returned; both threads compute
     * the same number.
     */
    private static int getCachedFlags(int i) {
        if (i != 0) {
            return i | getBaseFlags() | 4239;
        }
        AtomicReference atomicReference = cachedFlags;
        Integer num = (Integer) atomicReference.get();
        if (num == null) {
            Integer valueOf = Integer.valueOf(getBaseFlags() | 4239);
            if (!atomicReference.compareAndSet(null, valueOf)) {
                return ((Integer) atomicReference.get()).intValue();
            }
            return valueOf.intValue();
        }
        return num.intValue();
    }

    /**
     * The current package first goes through the full-mask cache. The flags are rebuilt unless z2
     * is set with nonzero flags. For the current package, buildPackageFlags(..., true) keeps the
     * flags as given, so zero stays zero.
     */
    public static PackageInfo queryPackageInfo(String str, boolean z, int i, boolean z2) {
        PackageInfo packageInfo = null;
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            boolean isCurrentPackage = isCurrentPackage(str);
            if (isCurrentPackage) {
                packageInfo = getCachedPackageInfo(str, i);
            }
            if (packageInfo == null) {
                if (!z2 || i == 0) {
                    i = buildPackageFlags(isCurrentPackage, z, i, true);
                }
                packageInfo = lookupPackageInfo(str, i);
            }
            return packageInfo;
        } catch (Throwable th) {
            Logger.debug("PackageUtils", "get package info error: " + str, th);
            return null;
        }
    }

    public static PackageInfo getPackageInfoByFlags(String str, boolean z, int i) {
        return queryPackageInfo(str, z, i, false);
    }

    /**
     * Cache keys include the effective flags, so the same package fetched with different flags is
     * stored separately.
     */
    private static PackageInfo getCachedPackageInfo(String str, int i) {
        int cachedFlags2 = getCachedFlags(i);
        String buildCacheKey = buildCacheKey(str, cachedFlags2);
        ConcurrentHashMap concurrentHashMap = packageInfoCache;
        PackageInfo packageInfo = (PackageInfo) concurrentHashMap.get(buildCacheKey);
        if (packageInfo != null) {
            return packageInfo;
        }
        PackageInfo fetchPackageInfo = fetchPackageInfo(str, cachedFlags2);
        if (fetchPackageInfo == null) {
            return null;
        }
        trimPackageInfoCache();
        concurrentHashMap.put(buildCacheKey, fetchPackageInfo);
        return fetchPackageInfo;
    }

    public static PackageInfo getSelfPackageInfo() {
        return getPackageInfo2(ContextHolder.getContext().getPackageName(), false);
    }

    public static PackageInfo getPackageInfo2(String str, boolean z) {
        return queryPackageInfo(str, z, 0, false);
    }

    private static PackageInfo lookupPackageInfo(String str, int i) {
        String buildCacheKey = buildCacheKey(str, i);
        ConcurrentHashMap concurrentHashMap = packageInfoCache;
        PackageInfo packageInfo = (PackageInfo) concurrentHashMap.get(buildCacheKey);
        if (packageInfo != null) {
            return packageInfo;
        }
        PackageInfo fetchPackageInfo = fetchPackageInfo(str, i);
        if (fetchPackageInfo != null) {
            trimPackageInfoCache();
            concurrentHashMap.put(buildCacheKey, fetchPackageInfo);
        }
        return fetchPackageInfo;
    }

    /**
     * At 100 entries, drops every key not prefixed "<own package>_". Entries for this app stay, so
     * the map can remain at or above 100.
     */
    private static void trimPackageInfoCache() {
        ConcurrentHashMap concurrentHashMap = packageInfoCache;
        if (concurrentHashMap.size() >= 100) {
            String str = ContextHolder.getContext().getPackageName() + "_";
            Iterator it2 = concurrentHashMap.keySet().iterator();
            while (it2.hasNext()) {
                if (!((String) it2.next()).startsWith(str)) {
                    it2.remove();
                }
            }
            Logger.debug("PackageUtils", "Cache full, cleared non-current app entries");
        }
    }

    /**
     * Key format is "<package>_<flags>", for example "com.example_4".
     */
    private static String buildCacheKey(String str, int i) {
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        sb.append("_");
        sb.append(i);
        return sb.toString();
    }

    public static boolean isCurrentPackage(String str) {
        return TextUtils.equals(str, getCurrentPackageName());
    }

    /**
     * Racing threads may each read the context; they store the same name.
     */
    public static String getCurrentPackageName() {
        if (!TextUtils.isEmpty(cachedPackageName)) {
            return cachedPackageName;
        }
        String packageName = ContextHolder.getContext().getPackageName();
        cachedPackageName = packageName;
        return packageName;
    }

    private static PackageInfo fetchPackageInfo(String str, int i) {
        try {
            // An exception, such as an unknown package, falls through to the binder query.
            PackageInfo packageInfo = ContextHolder.getContext().getPackageManager().getPackageInfo(str, i);
            if (packageInfo != null) {
                return packageInfo;
            }
        } catch (Exception unused) {
        }
        // Fall back to a direct binder query when the PackageManager gives nothing
        try {
            PackageInfo packageInfo = getPackageInfoFromService(str, i);
            if (packageInfo == null) {
                return null;
            }
            // A parcel that decodes without a package name is treated as not found.
            if (TextUtils.isEmpty(packageInfo.packageName)) {
                return null;
            }
            return packageInfo;
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Labels are cached by package name. If the label cannot be loaded or is empty, the truncated
     * package name is used instead.
     */
    public static String getAppName(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return null;
        }
        String str = packageInfo.packageName;
        if (packageInfo.applicationInfo == null || TextUtils.isEmpty(str)) {
            return null;
        }
        String str2 = (String) appNameCache.get(str);
        if (str2 != null) {
            return str2;
        }
        try {
            String truncateLabel = truncateLabel(packageInfo.applicationInfo.loadLabel(ContextHolder.getContext().getPackageManager()).toString());
            if (!TextUtils.isEmpty(truncateLabel)) {
                cacheAppName(str, truncateLabel);
                return truncateLabel;
            }
        } catch (Exception unused) {
        }
        String truncateLabel2 = truncateLabel(str);
        cacheAppName(str, truncateLabel2);
        return truncateLabel2;
    }

    public static String getCurrentAppName() {
        return getAppName(getSelfPackageInfo());
    }

    private static void trimAppNameCache() {
        ConcurrentHashMap concurrentHashMap = appNameCache;
        if (concurrentHashMap.size() >= 100) {
            String str = getCurrentPackageName() + "_";
            Iterator it2 = concurrentHashMap.keySet().iterator();
            while (it2.hasNext()) {
                if (!((String) it2.next()).startsWith(str)) {
                    it2.remove();
                }
            }
        }
    }

    private static void cacheAppName(String str, String str2) {
        if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(str2)) {
            trimAppNameCache();
            appNameCache.put(str, str2);
        }
    }

    /**
     * If the encoded form is 30 bytes or fewer, the input is returned unchanged, line breaks
     * included. Longer labels are stripped and then cut to as many characters as the first 30
     * UTF-8 bytes decode to, or kept whole when stripping left fewer. For example, a 40-byte
     * ASCII label becomes its first 30 stripped characters.
     */
    private static String truncateLabel(String str) {
        if (!TextUtils.isEmpty(str)) {
            String stripLineBreaks = stripLineBreaks(str);
            try {
                byte[] bytes = str.getBytes();
                if (bytes.length <= 30) {
                    return str;
                }
                return stripLineBreaks.substring(0, Math.min(stripLineBreaks.length(), new String(bytes, 0, 30, "UTF-8").length()));
            } catch (Throwable unused) {
                return str;
            }
        }
        return str;
    }

    private static String stripLineBreaks(String str) {
        return Pattern.compile("\n|\r|\r\n|\n\r|\t").matcher(str).replaceAll("");
    }

    /**
     * Returns null on empty input and on any failure; failures are logged.
     */
    public static PackageInfo getPackageInfoFromService(String str, int i) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            // Double-checked lazy init; the field is volatile so the reflected object is published
            // fully built.
            if (binderPackageManager == null) {
                synchronized (PackageUtils2.class) {
                    if (binderPackageManager == null) {
                        binderPackageManager = Class.forName(new String(Base64.decode("YW5kcm9pZC5hcHAuQWN0aXZpdHlUaHJlYWQ=", 0))).getMethod(new String(Base64.decode("Z2V0UGFja2FnZU1hbmFnZXI=", 0)), new Class[0]).invoke(null, new Object[0]);
                    }
                }
            }
            // Raw binder transaction against the package manager service
            IBinder asBinder = ((IInterface) binderPackageManager).asBinder();
            Parcel obtain = Parcel.obtain();
            Parcel obtain2 = Parcel.obtain();
            PackageInfo packageInfo = null;
            // Request layout: interface token, package name, flags as a long, then an int 0. Both
            // parcels are recycled on success and on failure.
            try {
                obtain.writeInterfaceToken(asBinder.getInterfaceDescriptor());
                obtain.writeString(str);
                obtain.writeLong((long) i);
                obtain.writeInt(0);
                asBinder.transact(3, obtain, obtain2, 0);
                // Rethrows a remote exception. The outer catch turns it into null.
                obtain2.readException();
                // A zero marker means the service sent no PackageInfo.
                if (obtain2.readInt() != 0) {
                    packageInfo = (PackageInfo) PackageInfo.CREATOR.createFromParcel(obtain2);
                }
                obtain.recycle();
                obtain2.recycle();
                return packageInfo;
            } catch (Throwable th) {
                obtain.recycle();
                obtain2.recycle();
                throw th;
            }
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("b method failed: ");
            sb.append(str);
            sb.append(", error: ");
            sb.append(e.getMessage());
            Logger.warn("PackageUtils", sb.toString());
            return null;
        }
    }

    /**
     * Returns -1 for no info, a missing source dir, or an error. Returns 2 for FLAG_SYSTEM with
     * FLAG_UPDATED_SYSTEM_APP, and 1 for FLAG_SYSTEM alone. Returns 3 for a /system/, /vendor/ or
     * /product/ path or a path lacking the package name, and 0 otherwise. With z false, unflagged
     * apps get -1.
     */
    private static int getApplicationType(ApplicationInfo applicationInfo, boolean z) {
        if (applicationInfo == null) {
            return -1;
        }
        try {
            int i = applicationInfo.flags;
            if ((i & 1) != 0) {
                return (i & 128) != 0 ? 2 : 1;
            }
            String sourceDir = getSourceDir(applicationInfo, z);
            if (TextUtils.isEmpty(sourceDir)) {
                return -1;
            }
            if (sourceDir.startsWith("/system/")) {
                return 3;
            }
            if (sourceDir.startsWith("/vendor/")) {
                return 3;
            }
            if (sourceDir.startsWith("/product/")) {
                return 3;
            }
            return sourceDir.contains(applicationInfo.packageName) ? 0 : 3;
        } catch (Exception unused) {
            return -1;
        }
    }

    /**
     * Only the first signer is hashed, and the result is hex with ':' separators. Digests are
     * cached per "<package>_<algorithm>". An unknown algorithm or a failure returns "" and is not
     * cached.
     */
    private static String getSignatureDigest(PackageInfo packageInfo, String str) {
        byte[] bArr;
        if (packageInfo == null) {
            return "";
        }
        String str2 = packageInfo.packageName + "_" + str;
        ConcurrentHashMap concurrentHashMap = signatureCache;
        String str3 = (String) concurrentHashMap.get(str2);
        if (str3 != null) {
            return str3;
        }
        Signature[] signatures = getSignatures(packageInfo);
        if (signatures == null || signatures.length == 0) {
            return "";
        }
        try {
            byte[] byteArray = signatures[0].toByteArray();
            if (TextUtils.equals(str, SdkConstants.DIGEST_MD5)) {
                bArr = CertDigestUtils.md5(byteArray);
            } else if (TextUtils.equals(str, SdkConstants.DIGEST_SHA1)) {
                bArr = CertDigestUtils.sha1(byteArray);
            } else {
                bArr = TextUtils.equals(str, SdkConstants.DIGEST_SHA256) ? CertDigestUtils.sha256(byteArray) : null;
            }
            if (bArr == null) {
                return "";
            }
            String digest = CertDigestUtils.toHexString(bArr, ':');
            concurrentHashMap.put(str2, digest);
            return digest;
        } catch (Exception unused) {
            return "";
        }
    }

    private static Signature[] getSignatures(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return null;
        }
        // On API 28+ only signingInfo is read, so the legacy signatures field is ignored.
        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo != null) {
                return signingInfo.hasMultipleSigners() ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signingInfo.getSigningCertificateHistory();
            }
            return null;
        }
        return packageInfo.signatures;
    }

    public static long getFirstInstallTime(PackageInfo packageInfo, boolean z) {
        if (!z) {
            return 0;
        }
        return packageInfo != null ? packageInfo.firstInstallTime : 0;
    }

    public static long getLastUpdateTime(PackageInfo packageInfo, boolean z) {
        if (!z) {
            return 0;
        }
        return packageInfo != null ? packageInfo.lastUpdateTime : 0;
    }

    public static String[] getRequestedPermissions(PackageInfo packageInfo, boolean z) {
        if (!z) {
            return null;
        }
        return packageInfo != null ? packageInfo.requestedPermissions : null;
    }

    public static String getSourceDir(ApplicationInfo applicationInfo, boolean z) {
        if (!z) {
            return null;
        }
        return applicationInfo != null ? applicationInfo.sourceDir : null;
    }

    /**
     * Types 1, 2 and 3 count as system; 0 and -1 do not.
     */
    public static boolean isSystemAppType(int i) {
        return i == 1 || i == 2 || i == 3;
    }

    public static boolean isSystemApp(PackageInfo packageInfo) {
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            return false;
        }
        boolean shouldCollectWithAuth = DataCollectionController.getInstance().shouldCollectWithAuth(1033, false);
        return isSystemAppType(getApplicationType(packageInfo.applicationInfo, shouldCollectWithAuth));
    }

    public static int getPackageType(PackageInfo packageInfo, boolean z) {
        if (packageInfo == null) {
            return -1;
        }
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        if (applicationInfo == null) {
            return -1;
        }
        return getApplicationType(applicationInfo, z);
    }

    public static String getMd5Signature(PackageInfo packageInfo, boolean z) {
        return z ? getSignatureDigest(packageInfo, SdkConstants.DIGEST_MD5) : "";
    }

    public static String getSha1Signature(PackageInfo packageInfo, boolean z) {
        return z ? getSignatureDigest(packageInfo, SdkConstants.DIGEST_SHA1) : "";
    }

    public static String getSha256Signature(PackageInfo packageInfo, boolean z) {
        return z ? getSignatureDigest(packageInfo, SdkConstants.DIGEST_SHA256) : "";
    }

    public static String[] getServiceNames(PackageInfo packageInfo) {
        String[] strArr;
        if (packageInfo == null) {
            return new String[0];
        }
        try {
            ServiceInfo[] serviceInfoArr = packageInfo.services;
            if (serviceInfoArr == null || serviceInfoArr.length == 0) {
                return new String[0];
            }
            strArr = new String[serviceInfoArr.length];
            if (serviceInfoArr.length > 0) {
                for (int i = 0; i < serviceInfoArr.length; i++) {
                    strArr[i] = serviceInfoArr[i].name;
                }
            }
            return strArr;
        } catch (Exception unused) {
            return new String[0];
        }
    }

    /**
     * Result is a bitmask: 2 for the primary class, 1 for the secondary, 4 for the tertiary. For
     * example, primary plus tertiary gives 6. On an exception, the bits found so far are returned.
     */
    public static int getServiceComponentFlags(String str, boolean z) {
        int i = 0;
        if (!z) {
            return i;
        }
        try {
            PackageManager packageManager = ContextHolder.getContext().getPackageManager();
            Intent intent = new Intent();
            intent.setClassName(str, SdkConstants.PRIMARY_SERVICE_CLASS);
            if (packageManager.resolveService(intent, 0) != null) {
                i = 2;
            }
            Intent intent2 = new Intent();
            intent2.setClassName(str, SdkConstants.SECONDARY_SERVICE_CLASS);
            if (packageManager.resolveService(intent2, 0) != null) {
                i++;
            }
            Intent intent3 = new Intent();
            intent3.setClassName(str, SdkConstants.TERTIARY_SERVICE_CLASS);
            return packageManager.resolveService(intent3, 0) != null ? i + 4 : i;
        } catch (Throwable unused) {
            return i;
        }
    }
}
