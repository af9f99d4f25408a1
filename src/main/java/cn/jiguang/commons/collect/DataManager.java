/*
 * Typed front end over DataCollectionStrategy. Each call checks that the config id is registered
 * in ConfigRegistry, then asks the strategy for data with no extra params. The result is converted
 * to the type the caller wants, with null or a default returned on mismatch or failure. The batch
 * methods repeat this per id and collect the results in a map.
 */
package cn.jiguang.commons.collect;

import cn.jiguang.commons.config.ConfigRegistry;
import cn.jiguang.commons.log.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataManager {

    private final DataCollectionStrategy dataStrategy; // data strategy

    private DataManager() {
        dataStrategy = new DataCollectionStrategy();
    }

    private abstract static class SingletonHolder {
        private static final DataManager instance = new DataManager();
    }

    public static DataManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * A null id, an unregistered id and any exception during lookup all count as invalid; only the
     * first two are logged.
     */
    private boolean isValidConfigId(Integer configId) { // check registered
        try {
            if (configId == null) {
                Logger.error("DataManager", "gd:null configId");
                return false;
            } // null

            if (ConfigRegistry.isRegistered(configId)) {
                return true;
            }

            Logger.error("DataManager", "gd:" + configId + " not found");
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each valid id maps to its result, even a null one, while invalid and failing ids are left
     * out, so a missing key and a null value mean different things. Null or empty input returns
     * the immutable empty map from Collections.
     */
    public Map getDataForIds(Set configIds) {
        if (configIds == null || configIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map resultMap = new HashMap(configIds.size());
        for (Object item : configIds) {
            Integer configId = (Integer) item;
            try {
                if (!isValidConfigId(configId)) {
                    continue;
                } // validate id
                try {
                    resultMap.put(configId, getData(configId.intValue())); // collect
                } catch (Throwable th) {
                    Logger.warn("DataManager", "gd:" + configId + ",err=" + th.getMessage());
                } // skip fail
            } catch (Exception e) {
                Logger.warn("DataManager", "gd:" + configId + ",validate err=" + e.getMessage());
            }
        }

        return resultMap;
    }

    public Map getDataForMap(Map configIdMap) {
        if (configIdMap == null || configIdMap.isEmpty()) {
            return Collections.emptyMap();
        }

        Map resultMap = new HashMap(configIdMap.size());
        // Keys are config ids and values are optional force flags; a null flag means false.
        for (Map.Entry entry : (Set<Map.Entry>) configIdMap.entrySet()) {
            Integer configId = (Integer) entry.getKey();
            Boolean forceCollect = (Boolean) entry.getValue();
            try {
                if (!isValidConfigId(configId)) {
                    continue;
                } // validate id
                try {
                    resultMap.put(configId, getDataWithCmd(configId.intValue(), forceCollect != null ? forceCollect.booleanValue() : false)); // collect
                } catch (Throwable th) {
                    Logger.warn("DataManager", "gd:" + configId + ",err=" + th.getMessage());
                } // skip fail
            } catch (Exception e) {
                Logger.warn("DataManager", "gd:" + configId + ",validate err=" + e.getMessage());
            }
        }

        return resultMap;
    }

    public Object getData(int configId) { // entry
        return getDataWithCmd(configId, false);
    }

    /**
     * Validation runs here as well, so ids from the batch methods are checked twice.
     */
    public Object getDataWithCmd(int configId, boolean forceCollect) {
        if (!isValidConfigId(Integer.valueOf(configId))) {
            return null;
        }
        Logger.debug("DataManager", "gd:" + configId + ",cmd=" + forceCollect);
        return dataStrategy.getData(configId, forceCollect);
    }

    public String getString(int configId) { // string entry
        return getStringWithCmd(configId, false);
    }

    /**
     * Non-string values are converted with toString; for example, Integer 7 becomes "7".
     */
    public String getStringWithCmd(int configId, boolean forceCollect) {
        try {
            Object data = getDataWithCmd(configId, forceCollect);
            if (data == null) {
                return null;
            }
            return data instanceof String ? (String) data : data.toString();
        } catch (Exception e) {
            Logger.error("DataManager", "cast str err:" + configId + ":" + e.getMessage());
            return null;
        }
    }

    public List getList(int configId) { // list entry
        return getListWithCmd(configId, false);
    }

    public List getListWithCmd(int configId, boolean forceCollect) {
        try {
            Object data = getDataWithCmd(configId, forceCollect);
            // Non-list values, including null, give null rather than an error.
            return data instanceof List ? (List) data : null;
        } catch (Exception e) {
            Logger.error("DataManager", "cast list err:" + configId + ":" + e.getMessage());
            return null;
        }
    }

    /**
     * Integer and other Number values convert with intValue, which truncates, so 3.9 becomes 3.
     * Strings are parsed: "42" gives 42, while "4x" throws NumberFormatException, which is caught
     * and yields defaultValue. Null and other types also give defaultValue.
     */
    public int getInt(int configId, boolean forceCollect, int defaultValue) {
        try {
            Object data = getDataWithCmd(configId, forceCollect);
            if (data instanceof Integer) {
                return ((Integer) data).intValue();
            } // int
            if (data instanceof Number) {
                return ((Number) data).intValue();
            } // number
            if (data instanceof String) {
                return Integer.parseInt((String) data);
            } // str num
            return defaultValue;
        } catch (Exception e) {
            Logger.error("DataManager", "cast int err:" + configId + ":" + e.getMessage());
            return defaultValue;
        }
    }

    public Object getObject(Class clazz, int configId) { // object entry
        return getObjectWithCmd(clazz, configId, false);
    }

    /**
     * Returns the data only when it is an instance of clazz, subclasses included; anything else
     * gives null.
     */
    public Object getObjectWithCmd(Class clazz, int configId, boolean forceCollect) {
        try {
            Object data = getDataWithCmd(configId, forceCollect);
            if (data != null && clazz.isInstance(data)) {
                return data;
            } // type ok
            return null;
        } catch (Exception e) {
            Logger.error("DataManager", "cast " + clazz.getSimpleName() + " err:" + configId + ":" + e.getMessage());
            return null;
        }
    }
}
