package cn.jiguang.commons.stats;

import cn.jiguang.commons.log.Logger;

/**
 * Logs each status code; the upload to the statistics server is outside this library.
 */
public class StatsReporter {

    private StatsReporter() {
    }

    private abstract static class InstanceHolder {
        private static final StatsReporter INSTANCE = new StatsReporter();
    }

    public static StatsReporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void report(int configId, int code) {
        Logger.i("StatsReporter", "id:" + configId + ",code:" + code);
    }

    public void report(Integer code) {
        Logger.i("StatsReporter", "code:" + code);
    }
}
