/*
 * Keeps a set of config ids whose collection is blocked; adding an id twice or removing an absent
 * one has no effect.
 */
package cn.jiguang.commons.collect;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ids blocked outright, forced collects included.
 */
public abstract class CollectFilter {
    /**
     * A concurrent key set, so threads can add, remove and check ids without locking.
     */
    private static final Set filteredIds = ConcurrentHashMap.newKeySet();

    public static void setFiltered(int configId, boolean filtered) {
        if (filtered) {
            filteredIds.add(Integer.valueOf(configId));
        } else {
            filteredIds.remove(Integer.valueOf(configId));
        }
    }

    public static boolean isFiltered(int configId) {
        return filteredIds.contains(Integer.valueOf(configId));
    }
}
