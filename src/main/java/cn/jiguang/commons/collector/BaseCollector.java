/*
 * Stores the last report time of each topic in PrefsStore as decimal text under "lrt_" plus the
 * topic, e.g. "lrt_app".
 */
package cn.jiguang.commons.collector;

import cn.jiguang.commons.appinfo.PrefsStore;
import cn.jiguang.commons.log.Logger;

/**
 * Last report time per topic, kept in prefs.
 */
public abstract class BaseCollector {
    private static final String KEY_PREFIX = "lrt_";

    /**
     * 0 when the topic was never reported.
     */
    public static long getLastReportTime(String topic) {
        try {
            // A stored value that is not a number, or a prefs failure, gives 0, the same as never
            // reported.
            return Long.parseLong(PrefsStore.getInstance().getString(KEY_PREFIX + topic, "0"));
        } catch (Exception e) {
            Logger.warn("BaseCollector", "lrt err:" + topic + ":" + e.getMessage());
            return 0;
        }
    }

    public static void setLastReportTime(String topic, long time) {
        PrefsStore.getInstance().putString(KEY_PREFIX + topic, String.valueOf(time));
    }
}
