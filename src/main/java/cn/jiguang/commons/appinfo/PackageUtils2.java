/*
 * Reads PackageInfo, app labels and signing-certificate digests for the running app and for other
 * packages, with the flag masks gated by DataCollectionController authorization checks. A lookup
 * runs from queryPackageInfo to a cache keyed by package and flags, then to fetchPackageInfo. That
 * method asks the PackageManager first and falls back to a raw binder call on a package service
 * object obtained by reflection. Three static concurrent maps cache package info, digest strings
 * and labels, and the info and label caches are trimmed once they hold 100 entries. Many getters
 * take an allowed flag and return 0, null or an empty value when it is false.
 */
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

public abstract class PackageUtils2 {
    /**
     * Keys are the package name, "_" and the integer flags, so one package fetched with two
     * different masks occupies two entries.
     */
    private static final ConcurrentHashMap packageInfoCache = new ConcurrentHashMap();
    /**
     * Keys are the package name, "_" and the algorithm name. Only non-empty digests are stored.
     */
    private static final ConcurrentHashMap signatureCache = new ConcurrentHashMap();
    /**
     * Keys are plain package names. Values are labels already passed through truncateLabel.
     */
    private static final ConcurrentHashMap appNameCache = new ConcurrentHashMap();
    /**
     * Holds the widened mask for a zero-flags query of the current package once it has been
     * computed.
     */
    private static final AtomicReference cachedFlags = new AtomicReference(null);
    /**
     * Stays empty until getCurrentPackageName first fills it from the context.
     */
    private static String cachedPackageName = "";
    /**
     * Set once under the class lock by getPackageInfoFromService. It is volatile so the unlocked
     * first check sees a fully published reference.
     */
    private static volatile Object binderPackageManager;

    /**
     * When exactFlags is true, flags are returned exactly as given. For the current package
     * without exactFlags, the full fixed mask is added. For other packages, GET_SERVICES is always
     * set. Signature bits (GET_SIGNATURES, plus GET_SIGNING_CERTIFICATES on API 28+) and
     * GET_PERMISSIONS are added or kept only when the matching authorization check passes.
     */
    public static int buildPackageFlags(boolean isCurrentPackage, boolean forceCollect, int flags, boolean exactFlags) {
        if (isCurrentPackage) {
            if (exactFlags) {
                return flags;
            }
            // This branch adds the fixed 4239 mask and the signature bits without any
            // authorization check.
            return getBaseFlags() | 4239 | flags;
        }
        DataCollectionController controller = DataCollectionController.getInstance();
        // Each result decides whether the matching bits may appear in the mask, both in the
        // defaults added here and in the caller's flags below.
        boolean canReadSignatures = controller.shouldCollectWithAuth(1038, forceCollect);
        boolean canReadPermissions = controller.shouldCollectWithAuth(1300, forceCollect);
        int result = PackageManager.GET_SERVICES;
        if (canReadSignatures) {
            result |= getBaseFlags();
        }
        if (canReadPermissions) {
            result |= PackageManager.GET_PERMISSIONS;
        }
        // Unauthorized caller bits are masked, not rejected. For example, flags
        // GET_PERMISSIONS|GET_ACTIVITIES with permissions denied and signatures allowed keep
        // GET_ACTIVITIES, giving GET_SERVICES|GET_ACTIVITIES plus the signature bits.
        if (flags != 0) {
            if (!canReadSignatures) {
                // Below API 28 only GET_SIGNATURES is cleared. From 28, both signature bits are
                // cleared.
                flags &= ~getBaseFlags();
            }
            if (!canReadPermissions) {
                flags &= ~PackageManager.GET_PERMISSIONS;
            }
            result |= flags;
        }
        return result;
    }

    /**
     * Default mask for another package: GET_SERVICES plus whichever signature and permission bits
     * the checks allow.
     */
    public static int getPackageFlags(boolean forceCollect) {
        return buildPackageFlags(false, forceCollect, 0, false);
    }

    /**
     * GET_SIGNING_CERTIFICATES exists only from API 28, so older devices get GET_SIGNATURES alone.
     */
    private static int getBaseFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    /**
     * Nonzero flags are widened on every call, and only the zero-flags result is memoized. If
     * another thread stored its value first, that value is returned so all callers get the same
     * number.
     */
    private static int getCachedFlags(int flags) {
        if (flags != 0) {
            return flags | getBaseFlags() | 4239;
        }
        Integer cached = (Integer) cachedFlags.get();
        if (cached == null) {
            Integer computed = Integer.valueOf(getBaseFlags() | 4239);
            // compareAndSet lets the first writer win. Both candidates are computed the same way,
            // so losing the race changes nothing.
            if (!cachedFlags.compareAndSet(null, computed)) {
                return ((Integer) cachedFlags.get()).intValue();
            }
            return computed.intValue();
        }
        return cached.intValue();
    }

    /**
     * The current package first goes through the full-mask cache. The flags are rebuilt unless
     * exactFlags is set with nonzero flags. For the current package, buildPackageFlags(..., true)
     * keeps the flags as given, so zero stays zero.
     */
    public static PackageInfo queryPackageInfo(String packageName, boolean forceCollect, int flags, boolean exactFlags) {
        PackageInfo packageInfo = null;
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            // The current package is checked first. Only that package uses the widened-mask path.
            boolean isCurrentPackage = isCurrentPackage(packageName);
            if (isCurrentPackage) {
                // A null here, meaning the fetch failed, falls through to the ordinary lookup
                // below with the rebuilt flags.
                packageInfo = getCachedPackageInfo(packageName, flags);
            }
            if (packageInfo == null) {
                // For other packages, exactFlags has no effect inside buildPackageFlags, so
                // rebuilt flags still get authorization masking. With exactFlags true and nonzero
                // flags, the caller's flags reach the lookup unchanged for any package.
                if (!exactFlags || flags == 0) {
                    flags = buildPackageFlags(isCurrentPackage, forceCollect, flags, true);
                }
                packageInfo = lookupPackageInfo(packageName, flags);
            }
            return packageInfo;
        } catch (Throwable th) {
            Logger.debug("PackageUtils", "get package info error: " + packageName, th);
            return null;
        }
    }

    public static PackageInfo getPackageInfoByFlags(String packageName, boolean forceCollect, int flags) {
        return queryPackageInfo(packageName, forceCollect, flags, false);
    }

    /**
     * The cache key uses the widened flags. A zero-flags call and a call whose flags already equal
     * the full mask therefore share one entry. A failed fetch returns before the cache is touched.
     */
    private static PackageInfo getCachedPackageInfo(String packageName, int flags) {
        int effectiveFlags = getCachedFlags(flags);
        String cacheKey = buildCacheKey(packageName, effectiveFlags);
        PackageInfo packageInfo = (PackageInfo) packageInfoCache.get(cacheKey);
        if (packageInfo != null) {
            return packageInfo;
        }
        PackageInfo fetched = fetchPackageInfo(packageName, effectiveFlags);
        if (fetched == null) {
            return null;
        }
        // Trimming runs before the put, so the new entry cannot be among the ones removed.
        trimPackageInfoCache();
        packageInfoCache.put(cacheKey, fetched);
        return fetched;
    }

    public static PackageInfo getSelfPackageInfo() {
        return getPackageInfo(ContextHolder.getContext().getPackageName(), false);
    }

    public static PackageInfo getPackageInfo(String packageName, boolean forceCollect) {
        return queryPackageInfo(packageName, forceCollect, 0, false);
    }

    /**
     * Same read-through pattern as getCachedPackageInfo, but the flags are used as given. Only
     * non-null results are cached.
     */
    private static PackageInfo lookupPackageInfo(String packageName, int flags) {
        String cacheKey = buildCacheKey(packageName, flags);
        PackageInfo packageInfo = (PackageInfo) packageInfoCache.get(cacheKey);
        if (packageInfo != null) {
            return packageInfo;
        }
        PackageInfo fetched = fetchPackageInfo(packageName, flags);
        if (fetched != null) {
            trimPackageInfoCache();
            packageInfoCache.put(cacheKey, fetched);
        }
        return fetched;
    }

    /**
     * At 100 or more entries, every key that does not start with the current package name plus "_"
     * is removed, so the app's own entries survive. If every entry belongs to the app, nothing is
     * removed and the map keeps growing.
     */
    private static void trimPackageInfoCache() {
        if (packageInfoCache.size() >= 100) {
            String ownPrefix = ContextHolder.getContext().getPackageName() + "_";
            Iterator it = packageInfoCache.keySet().iterator();
            while (it.hasNext()) {
                if (!((String) it.next()).startsWith(ownPrefix)) {
                    it.remove();
                }
            }
            Logger.debug("PackageUtils", "Cache full, cleared non-current app entries");
        }
    }

    private static String buildCacheKey(String packageName, int flags) {
        return packageName + "_" + flags;
    }

    /**
     * TextUtils.equals tolerates null, so a null name is compared instead of throwing.
     */
    public static boolean isCurrentPackage(String packageName) {
        return TextUtils.equals(packageName, getCurrentPackageName());
    }

    /**
     * An empty cached value means not loaded yet, so the context is read on each call until it
     * gives a non-empty name.
     */
    public static String getCurrentPackageName() {
        if (!TextUtils.isEmpty(cachedPackageName)) {
            return cachedPackageName;
        }
        String packageName = ContextHolder.getContext().getPackageName();
        cachedPackageName = packageName;
        return packageName;
    }

    /**
     * A PackageManager exception or a null result falls through to the binder query. A binder
     * result with an empty packageName is treated as no result.
     */
    private static PackageInfo fetchPackageInfo(String packageName, int flags) {
        try {
            PackageInfo packageInfo = ContextHolder.getContext().getPackageManager().getPackageInfo(packageName, flags);
            if (packageInfo != null) {
                return packageInfo;
            }
        } catch (Exception unused) {
        }
        // Fall back to a direct binder query when the PackageManager gives nothing
        try {
            PackageInfo packageInfo = getPackageInfoFromService(packageName, flags);
            if (packageInfo == null) {
                return null;
            }
            if (TextUtils.isEmpty(packageInfo.packageName)) {
                return null;
            }
            return packageInfo;
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * No info, no applicationInfo or no package name gives null. A cached label wins. Otherwise
     * the loaded label is truncated and cached, and if loading fails or yields empty text, the
     * truncated package name is cached and returned instead.
     */
    public static String getAppName(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return null;
        }
        String packageName = packageInfo.packageName;
        if (packageInfo.applicationInfo == null || TextUtils.isEmpty(packageName)) {
            return null;
        }
        String cached = (String) appNameCache.get(packageName);
        if (cached != null) {
            return cached;
        }
        try {
            String label = truncateLabel(packageInfo.applicationInfo.loadLabel(ContextHolder.getContext().getPackageManager()).toString());
            if (!TextUtils.isEmpty(label)) {
                cacheAppName(packageName, label);
                return label;
            }
        } catch (Exception unused) {
        }
        String fallback = truncateLabel(packageName);
        cacheAppName(packageName, fallback);
        return fallback;
    }

    public static String getCurrentAppName() {
        return getAppName(getSelfPackageInfo());
    }

    /**
     * The same 100-entry prefix trim as the package info cache, run on the label map before each
     * insert.
     */
    private static void trimAppNameCache() {
        if (appNameCache.size() >= 100) {
            String ownPrefix = getCurrentPackageName() + "_";
            Iterator it = appNameCache.keySet().iterator();
            while (it.hasNext()) {
                if (!((String) it.next()).startsWith(ownPrefix)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Empty names or labels are never stored, so they are resolved again on the next call.
     */
    private static void cacheAppName(String packageName, String appName) {
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(appName)) {
            trimAppNameCache();
            appNameCache.put(packageName, appName);
        }
    }

    /**
     * If the encoded form is 30 bytes or fewer, the input is returned unchanged, line breaks
     * included. Longer labels are stripped and then cut to as many characters as the first 30
     * UTF-8 bytes decode to, or kept whole when stripping left fewer. For example, a 40-byte
     * ASCII label becomes its first 30 stripped characters.
     */
    private static String truncateLabel(String label) {
        if (!TextUtils.isEmpty(label)) {
            String stripped = stripLineBreaks(label);
            try {
                // On Android, getBytes uses the default charset, UTF-8, so this byte count matches
                // the UTF-8 decode below.
                byte[] bytes = label.getBytes();
                if (bytes.length <= 30) {
                    return label;
                }
                // For example, 12 CJK characters take 36 bytes, and the first 30 decode to 10
                // characters, so the first 10 stripped characters are kept. A multibyte character
                // split at byte 30 decodes to one replacement character and still counts toward
                // the length.
                return stripped.substring(0, Math.min(stripped.length(), new String(bytes, 0, 30, "UTF-8").length()));
            } catch (Throwable unused) {
                // Any decoding error returns the label unchanged.
                return label;
            }
        }
        return label;
    }

    private static String stripLineBreaks(String text) {
        // Removes every CR, LF and tab. Single \n and \r match before the two-character
        // alternatives, and the result is the same.
        return Pattern.compile("\n|\r|\r\n|\n\r|\t").matcher(text).replaceAll("");
    }

    /**
     * Returns null for an empty name and for any exception, which is logged. The package service
     * object is looked up once by reflection and reused on later calls.
     */
    public static PackageInfo getPackageInfoFromService(String packageName, int flags) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            if (binderPackageManager == null) {
                synchronized (PackageUtils2.class) {
                    if (binderPackageManager == null) {
                        // The class and method names are Base64-decoded at run time. invoke with a
                        // null receiver calls a static no-argument method.
                        binderPackageManager = Class.forName(new String(Base64.decode("YW5kcm9pZC5hcHAuQWN0aXZpdHlUaHJlYWQ=", 0))).getMethod(new String(Base64.decode("Z2V0UGFja2FnZU1hbmFnZXI=", 0)), new Class[0]).invoke(null, new Object[0]);
                    }
                }
            }
            // Raw binder transaction against the package manager service
            IBinder binder = ((IInterface) binderPackageManager).asBinder();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            PackageInfo packageInfo = null;
            try {
                // The write order and types (interface token, name, flags as a long, a trailing
                // int) together with code 3 make up the wire format of this transaction. Changing
                // any of them changes what the receiving side reads.
                data.writeInterfaceToken(binder.getInterfaceDescriptor());
                data.writeString(packageName);
                data.writeLong(flags);
                data.writeInt(0);
                binder.transact(3, data, reply, 0);
                // readException rethrows an exception the service wrote into the reply. A nonzero
                // int after it means a parcelled PackageInfo follows.
                reply.readException();
                if (reply.readInt() != 0) {
                    packageInfo = PackageInfo.CREATOR.createFromParcel(reply);
                }
                data.recycle();
                reply.recycle();
                return packageInfo;
            } catch (Throwable th) {
                // The failure path also recycles both pooled parcels before rethrowing, and an
                // Exception then reaches the outer catch, which logs it and returns null.
                data.recycle();
                reply.recycle();
                throw th;
            }
        } catch (Exception e) {
            Logger.warn("PackageUtils", "b method failed: " + packageName + ", error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns -1 for no info, a missing source dir, or an error. Returns 2 for FLAG_SYSTEM with
     * FLAG_UPDATED_SYSTEM_APP, and 1 for FLAG_SYSTEM alone. Returns 3 for a /system/, /vendor/ or
     * /product/ path or a path lacking the package name, and 0 otherwise. With allowed false,
     * unflagged apps get -1.
     */
    private static int getApplicationType(ApplicationInfo applicationInfo, boolean allowed) {
        if (applicationInfo == null) {
            return -1;
        }
        try {
            int flags = applicationInfo.flags;
            // System flags are checked before the allowed flag is consulted, so flagged apps get 1
            // or 2 even when allowed is false.
            if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ? 2 : 1;
            }
            String sourceDir = getSourceDir(applicationInfo, allowed);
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
            // For example, a source path that contains the app's package name gives 0, while any
            // other path gives 3, the same as the listed system locations.
            return sourceDir.contains(applicationInfo.packageName) ? 0 : 3;
        } catch (Exception unused) {
            return -1;
        }
    }

    /**
     * Digests the first signer's certificate bytes with the named algorithm and formats them as
     * colon-separated hex. An unknown algorithm, missing signatures or an error gives an empty
     * string. Only successful digests are cached, so a package whose info lacked signatures is
     * tried again on the next call.
     */
    private static String getSignatureDigest(PackageInfo packageInfo, String algorithm) {
        byte[] digestBytes;
        if (packageInfo == null) {
            return "";
        }
        String cacheKey = packageInfo.packageName + "_" + algorithm;
        String cached = (String) signatureCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        Signature[] signatures = getSignatures(packageInfo);
        if (signatures == null || signatures.length == 0) {
            return "";
        }
        try {
            byte[] byteArray = signatures[0].toByteArray();
            if (TextUtils.equals(algorithm, SdkConstants.DIGEST_MD5)) {
                digestBytes = CertDigestUtils.md5(byteArray);
            } else if (TextUtils.equals(algorithm, SdkConstants.DIGEST_SHA1)) {
                digestBytes = CertDigestUtils.sha1(byteArray);
            } else {
                digestBytes = TextUtils.equals(algorithm, SdkConstants.DIGEST_SHA256) ? CertDigestUtils.sha256(byteArray) : null;
            }
            if (digestBytes == null) {
                return "";
            }
            String digest = CertDigestUtils.toHexString(digestBytes, ':');
            signatureCache.put(cacheKey, digest);
            return digest;
        } catch (Exception unused) {
            return "";
        }
    }

    /**
     * From API 28 the signatures come from signingInfo: the APK content signers when there are
     * several, otherwise the certificate history. If signingInfo is null, the result is null.
     * Below 28, the legacy signatures field is used.
     */
    private static Signature[] getSignatures(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo != null) {
                return signingInfo.hasMultipleSigners() ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signingInfo.getSigningCertificateHistory();
            }
            return null;
        }
        return packageInfo.signatures;
    }

    /**
     * With allowed false the result is 0, the same value as for a missing PackageInfo.
     */
    public static long getFirstInstallTime(PackageInfo packageInfo, boolean allowed) {
        if (!allowed) {
            return 0;
        }
        return packageInfo != null ? packageInfo.firstInstallTime : 0;
    }

    public static long getLastUpdateTime(PackageInfo packageInfo, boolean allowed) {
        if (!allowed) {
            return 0;
        }
        return packageInfo != null ? packageInfo.lastUpdateTime : 0;
    }

    /**
     * With allowed false the result is null, the same value as for a missing PackageInfo or an
     * empty request list.
     */
    public static String[] getRequestedPermissions(PackageInfo packageInfo, boolean allowed) {
        if (!allowed) {
            return null;
        }
        return packageInfo != null ? packageInfo.requestedPermissions : null;
    }

    public static String getSourceDir(ApplicationInfo applicationInfo, boolean allowed) {
        if (!allowed) {
            return null;
        }
        return applicationInfo != null ? applicationInfo.sourceDir : null;
    }

    /**
     * Types 1, 2 and 3 from getApplicationType count as system; 0 and -1 do not.
     */
    public static boolean isSystemAppType(int type) {
        return type == 1 || type == 2 || type == 3;
    }

    public static boolean isSystemApp(PackageInfo packageInfo) {
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            return false;
        }
        // The source-path test runs only when this 1033 check passes. Without it, apps that are
        // not flagged get -1 and are reported as not system.
        boolean shouldCollectWithAuth = DataCollectionController.getInstance().shouldCollectWithAuth(1033, false);
        return isSystemAppType(getApplicationType(packageInfo.applicationInfo, shouldCollectWithAuth));
    }

    public static int getPackageType(PackageInfo packageInfo, boolean allowed) {
        if (packageInfo == null) {
            return -1;
        }
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        if (applicationInfo == null) {
            return -1;
        }
        return getApplicationType(applicationInfo, allowed);
    }

    public static String getMd5Signature(PackageInfo packageInfo, boolean allowed) {
        return allowed ? getSignatureDigest(packageInfo, SdkConstants.DIGEST_MD5) : "";
    }

    public static String getSha1Signature(PackageInfo packageInfo, boolean allowed) {
        return allowed ? getSignatureDigest(packageInfo, SdkConstants.DIGEST_SHA1) : "";
    }

    public static String getSha256Signature(PackageInfo packageInfo, boolean allowed) {
        return allowed ? getSignatureDigest(packageInfo, SdkConstants.DIGEST_SHA256) : "";
    }

    /**
     * Returns service class names in PackageInfo order. The array is empty when there is no info,
     * when services were not fetched or declared, or on an error.
     */
    public static String[] getServiceNames(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return new String[0];
        }
        try {
            ServiceInfo[] services = packageInfo.services;
            if (services == null || services.length == 0) {
                return new String[0];
            }
            String[] names = new String[services.length];
            for (int i = 0; i < services.length; i++) {
                names[i] = services[i].name;
            }
            return names;
        } catch (Exception unused) {
            return new String[0];
        }
    }

    /**
     * Builds a bit set from three explicit-component resolves: 2 for the primary class, 1 for the
     * secondary and 4 for the tertiary. For example, primary and tertiary resolving gives 6. An
     * exception returns the bits found so far.
     */
    public static int getServiceComponentFlags(String packageName, boolean allowed) {
        int found = 0;
        if (!allowed) {
            return found;
        }
        try {
            PackageManager packageManager = ContextHolder.getContext().getPackageManager();
            Intent primary = new Intent();
            primary.setClassName(packageName, SdkConstants.PRIMARY_SERVICE_CLASS);
            if (packageManager.resolveService(primary, 0) != null) {
                found = 2;
            }
            Intent secondary = new Intent();
            secondary.setClassName(packageName, SdkConstants.SECONDARY_SERVICE_CLASS);
            if (packageManager.resolveService(secondary, 0) != null) {
                found++;
            }
            Intent tertiary = new Intent();
            tertiary.setClassName(packageName, SdkConstants.TERTIARY_SERVICE_CLASS);
            return packageManager.resolveService(tertiary, 0) != null ? found + 4 : found;
        } catch (Throwable unused) {
            return found;
        }
    }
}
