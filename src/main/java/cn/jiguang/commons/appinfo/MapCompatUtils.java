/*
 * Helpers over concurrent maps: a double-checked lazy load that caches only non-null loader
 * results, a lookup that falls back to a default on a null value, and an eviction that removes a
 * fraction of the entries once the map grows past a threshold.
 */
package cn.jiguang.commons.appinfo;

import cn.jiguang.commons.log.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public abstract class MapCompatUtils {
    /**
     * The first read takes no lock. On a miss, the map itself is locked and checked again, so
     * concurrent getOrLoad callers racing on one key run the loader once. A null result or a
     * loader exception is not stored and returns null, so the next call runs the loader again.
     */
    public static Object getOrLoad(ConcurrentHashMap map, Object key, Callable loader) {
        Object value;
        if ((value = map.get(key)) != null) {
            return value;
        }
        // 线程同步
        synchronized (map) {
            value = map.get(key);
            if (value != null) {
                return value;
            }
            try {
                Object loaded = loader.call();
                if (loaded != null) {
                    map.put(key, loaded);
                }
                return loaded;
            } catch (Exception unused) {
                return null;
            }
        }
    }

    public static Object getOrDefault(Map map, Object key, Object defaultValue) {
        Object value = map.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Nothing is removed while the size is at or below the threshold. Otherwise it removes
     * floor(size * fraction) keys in iteration order; for example, 120 entries with fraction 0.25
     * removes 30. Only removals that found a value are counted. The removed count is returned, or
     * 0 on any exception.
     */
    public static int evictFraction(ConcurrentHashMap map, int threshold, double fraction) {
        if (map.size() <= threshold) {
            return 0;
        }
        try {
            int toRemove = (int) (map.size() * fraction);
            int removed = 0;
            Iterator it = map.keySet().iterator();
            while (it.hasNext() && removed < toRemove) {
                if (map.remove(it.next()) != null) {
                    removed++;
                }
            }
            Logger.debug("MapCompatUtils", "cleanup " + removed + "/" + map.size());
            return removed;
        } catch (Exception e) {
            Logger.warn("MapCompatUtils", "cleanup err:" + e.getMessage());
            return 0;
        }
    }
}
