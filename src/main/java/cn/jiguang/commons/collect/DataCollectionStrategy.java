/*
 * Resolves a config id to a data value by choosing which sources to try and in what order. getData
 * drops filtered ids, sends forced calls straight to DeviceDataCollector and blocks other calls in
 * auxiliary state. getDataByStrategy then picks an order from the registered strategy number:
 * memory then SP then collect, memory then file then collect, or collect first with a memory
 * fallback. This class writes no value back to any cache.
 */
package cn.jiguang.commons.collect;

import cn.jiguang.commons.appinfo.StringUtils;
import cn.jiguang.commons.cache.CacheManager;
import cn.jiguang.commons.model.CacheEntry;
import cn.jiguang.commons.config.ConfigRegistry;
import cn.jiguang.commons.log.Logger;

public class DataCollectionStrategy {

    /**
     * A value that StringUtils judges empty counts as a miss and moves on to the next source.
     */
    private Object loadFromMemoryThenDisk(int configId, boolean forceCollect, Object... params) {
        Object data;
        if (StringUtils.isNotEmpty(data = CacheManager.getInstance().getFromMemory(configId))) {
            return data;
        } // L1

        if (StringUtils.isNotEmpty(data = CacheManager.getInstance().getFromSp(configId))) {
            return data;
        } // L2

        return fetchFromSource(configId, forceCollect, params); // collect
    }

    /**
     * Used by strategies 3 and 4: fresh collection wins and only the memory entry serves as a
     * fallback, with disk and file never consulted. Null means neither gave data.
     */
    private Object loadWithFallback(int configId, boolean forceCollect, Object... params) {
        Object data = fetchFromSource(configId, forceCollect, params);
        if (StringUtils.isNotEmpty(data)) {
            return data;
        } // collect ok

        CacheEntry fallback = CacheManager.getInstance().getMemoryEntry(configId); // L1 only
        if (fallback != null) {
            data = fallback.getData();
            if (StringUtils.isNotEmpty(data)) {
                Logger.debug("DataCollectionStrategy", "ds:" + configId + ",fallback=mem");
                return data;
            } // has L1
            Logger.debug("DataCollectionStrategy", "ds:" + configId + ",cache_invalid");
        } else {
            Logger.debug("DataCollectionStrategy", "ds:" + configId + ",no_cache");
        } // no L1

        return null;
    }

    private Object loadFromMemoryThenCache(int configId, boolean forceCollect, Object... params) {
        Object data;
        if (StringUtils.isNotEmpty(data = CacheManager.getInstance().getFromMemory(configId))) {
            return data;
        } // L1

        if (StringUtils.isNotEmpty(data = CacheManager.getInstance().getFromFile(configId))) {
            return data;
        } // cache

        return fetchFromSource(configId, forceCollect, params); // collect
    }

    /**
     * All collection goes through here, passing forceCollect and params unchanged.
     */
    private Object fetchFromSource(int configId, boolean forceCollect, Object... params) { // dispatch to collector
        return DeviceDataCollector.getInstance().collect(configId, forceCollect, params);
    }

    public Object getData(int configId, boolean forceCollect, Object... params) {
        try {
            if (CollectFilter.isFiltered(configId)) {
                return null;
            } // filtered

            Logger.debug("DataCollectionStrategy", "ds:" + configId + ",cmd=" + forceCollect);

            // Forced calls still pass the filter above but skip the auxiliary block and every
            // cache.
            if (forceCollect) {
                Logger.debug("DataCollectionStrategy", "ds:" + configId + ",direct");
                return DeviceDataCollector.getInstance().collect(configId, forceCollect, params);
            } // force collect

            if (SDKStateManager.getInstance().isAuxiliary()) {
                Logger.debug("DataCollectionStrategy", "ds:" + configId + ",blocked,aux");
                return null;
            } // auxiliary blocked

            return getDataByStrategy(configId, forceCollect, params); // strategy
        } catch (Exception e) {
            Logger.error("DataCollectionStrategy", "ds:" + configId + ",err=" + e.getMessage());
            return null;
        }
    }

    /**
     * Public, so a direct call can pass forceCollect true to the collector; when reached from
     * getData the value is always false.
     */
    public Object getDataByStrategy(int configId, boolean forceCollect, Object... params) {
        int strategy = ConfigRegistry.getStrategy(configId);
        Logger.debug("DataCollectionStrategy", "ds:" + configId + ",s=" + strategy);

        switch (strategy) {
            case 1:
                return loadFromMemoryThenDisk(configId, forceCollect, params); // L1->L2

            case 2:
                return loadFromMemoryThenCache(configId, forceCollect, params); // L1->Cache

            case 3:
                return loadWithFallback(configId, forceCollect, params); // collect

            case 4:
                return loadWithFallback(configId, forceCollect, params); // collect

            // An unknown strategy logs an error and uses strategy 1's order.
            default:
                Logger.error("DataCollectionStrategy", "ds:" + configId + ",unknown s=" + strategy);
                return loadFromMemoryThenDisk(configId, forceCollect, params); // default
        }
    }
}
