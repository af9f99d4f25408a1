package cn.jiguang.commons.appinfo;

import cn.jiguang.commons.log.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static helpers for ConcurrentHashMap-backed caches: load-once lookup and bulk eviction.
 */
public abstract class MapCompatUtils {
    public static Object getOrLoad(ConcurrentHashMap concurrentHashMap, Object obj, Callable callable) {
        Object obj2;
        if ((obj2 = concurrentHashMap.get(obj)) != null) {
            return obj2;
        }
        // 线程同步
        synchronized (concurrentHashMap) {
            Object obj3 = concurrentHashMap.get(obj);
            obj2 = obj3;
            if (obj3 != null) {
                return obj2;
            }
            try {
                Object call = callable.call();
                Object obj4 = call;
                if (call != null) {
                    concurrentHashMap.put(obj, obj4);
                }
                return obj4;
            } catch (Exception unused) {
                return null;
            }
        }
    }

    public static Object getOrDefault(Map map, Object obj, Object obj2) {
        Object obj3 = map.get(obj);
        return obj3 != null ? obj3 : obj2;
    }

    /**
     * Once size exceeds the threshold, removes about size*fraction keys in iteration order. For
     * example, 200 entries, threshold 100 and fraction 0.25 remove up to 50. Only removals that
     * succeed are counted, so keys dropped concurrently by other threads do not count. Returns 0
     * on error.
     */
    public static int evictFraction(ConcurrentHashMap concurrentHashMap, int i, double d) {
        if (concurrentHashMap.size() <= i) {
            return 0;
        }
        try {
            int i2 = (int) (((double) concurrentHashMap.size()) * d);
            int i3 = 0;
            Iterator it2 = concurrentHashMap.keySet().iterator();
            while (it2.hasNext() && i3 < i2) {
                if (concurrentHashMap.remove(it2.next()) != null) {
                    i3++;
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append("cleanup ");
            sb.append(i3);
            sb.append("/");
            sb.append(concurrentHashMap.size());
            Logger.debug("MapCompatUtils", sb.toString());
            return i3;
        } catch (Exception e) {
            Logger.warn("MapCompatUtils", "cleanup err:" + e.getMessage());
            return 0;
        }
    }
}
