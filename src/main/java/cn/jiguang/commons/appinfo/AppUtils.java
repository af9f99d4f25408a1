/*
 * Reads installed package names through the PackageManager and keeps each list in a static map
 * keyed by the config id, so getCachedAppList returns it without a new query. ContextHolder must
 * already hold a Context, else loading fails and returns null.
 */
package cn.jiguang.commons.appinfo;

import android.content.pm.PackageInfo;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.model.CollectItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Installed app lists, kept in memory by config id.
 */
public abstract class AppUtils {
    /**
     * Keys are String.valueOf(cid), so clearCache must be given the same decimal text, e.g.
     * "1100".
     */
    private static final ConcurrentHashMap appListCache = new ConcurrentHashMap();

    public static List getCachedAppList(int cid) {
        return (List) appListCache.get(String.valueOf(cid));
    }

    public static void clearCache(String cid) {
        appListCache.remove(cid);
    }

    /**
     * Reads the installed packages and keeps the list under the cid; null on failure.
     */
    public static List loadAppList(int cid) {
        try {
            List packages = ContextHolder.getContext().getPackageManager().getInstalledPackages(0);
            List list = new ArrayList();
            for (Object item : packages) {
                CollectItem collectItem = new CollectItem();
                collectItem.packageName = ((PackageInfo) item).packageName;
                list.add(collectItem);
            }
            // Replaces any earlier list for the cid; a failed load leaves the earlier entry in
            // place.
            appListCache.put(String.valueOf(cid), list);
            return list;
        } catch (Exception e) {
            Logger.warn("AppUtils", "al err:" + cid + ":" + e.getMessage());
            return null;
        }
    }
}
