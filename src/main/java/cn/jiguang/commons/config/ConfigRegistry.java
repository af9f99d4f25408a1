package cn.jiguang.commons.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every config id this library uses, and the cache strategy of each.
 */
public abstract class ConfigRegistry {
    public static final List configIds = new ArrayList(Arrays.asList(
            1011, 1013, 1015, 1100, 1102, 1033, 1038, 1300, 2004, 2005, 2401, 2402, 2403, 2404));
    // topic -> config id (Integer), filled by topic reporters
    public static final ConcurrentHashMap topicConfigIds = new ConcurrentHashMap();
    // topic -> report interval in ms (Long), filled by topic reporters
    public static final ConcurrentHashMap topicIntervals = new ConcurrentHashMap();

    public static boolean isRegistered(int configId) {
        return configIds.contains(Integer.valueOf(configId));
    }

    /**
     * 1: memory then prefs, 2: memory then file/app list, 3: collect then memory, 0: none.
     */
    public static int getStrategy(int configId) {
        switch (configId) {
            case 1011:
            case 1013:
            case 1015:
                return 1;
            case 1100:
                return 2;
            case 1102:
                return 3;
            default:
                return 0;
        }
    }
}
