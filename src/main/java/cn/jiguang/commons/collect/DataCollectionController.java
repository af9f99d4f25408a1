/*
 * Decides whether collection for a numeric config id may run now, and computes start delays for
 * tagged tasks. The public checks first test authorization and the per-id user switch.
 * checkCollect then applies, in order, the config lookup, cooldown, foreground, frequency and
 * count checks, reporting one status code to StatsReporter per outcome. Frequency and count state
 * lives in controlStates: one ControlState per id, created on first use and shared by every
 * caller, so those two checks change state when they pass. Topic checks use a separate interval
 * rule and leave that state alone, and calcTaskDelay records first-seen tags in seenTags.
 */
package cn.jiguang.commons.collect;

import cn.jiguang.commons.stats.StatsReporter;
import cn.jiguang.commons.collector.BaseCollector;
import cn.jiguang.commons.appinfo.MapCompatUtils;
import cn.jiguang.commons.model.CollectConfig;
import cn.jiguang.commons.model.ControlState;
import cn.jiguang.commons.config.ConfigManager;
import cn.jiguang.commons.config.ConfigRegistry;
import cn.jiguang.commons.config.UserSwitchManager;
import cn.jiguang.commons.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class DataCollectionController {

    private List configIds; // collectable id list
    /**
     * Tags already given a cold-start delay by calcTaskDelay. Entries are only ever added, so each
     * tag pays the cold delay at most once for the life of the singleton.
     */
    private List seenTags; // seen tag list for dedup
    /**
     * Maps an Integer config id to its ControlState and lives as long as the singleton, so
     * frequency and count limits carry across calls.
     */
    private ConcurrentHashMap controlStates; // control state cache
    /**
     * Config ids whose cooldown isInCooldown raises to at least seven days; it is filled once in
     * init.
     */
    private List weeklyIds; // weekly interval id list

    private DataCollectionController() {
        init();
    }

    private void init() {
        configIds = new ArrayList(ConfigRegistry.configIds); // copy
        seenTags = new ArrayList();
        controlStates = new ConcurrentHashMap();
        weeklyIds = new ArrayList();
        // Only id 1106 gets the seven-day minimum cooldown, and adding another id here applies the
        // same floor to it.
        weeklyIds.add(Integer.valueOf(1106));
    }

    /**
     * Holder idiom: the JVM initializes this class, and so builds the single instance, on the
     * first getInstance call, and class initialization is thread-safe.
     */
    private abstract static class SingletonHolder {
        private static final DataCollectionController instance = new DataCollectionController();
    }

    public static DataCollectionController getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * A forced call reports its code and returns true without loading config or touching any limit
     * state. Otherwise the first failing check reports its code and returns false, so the later
     * checks and their state changes are skipped. Any Throwable yields false with no status
     * report.
     */
    private boolean checkCollect(int configId, boolean forceCollect) {
        try {
            if (forceCollect) {
                StatsReporter.getInstance().report(configId, 3009);
                return true;
            }

            CollectConfig config = ConfigManager.getInstance().getConfig(configId);
            if (config == null) {
                Logger.debug("DataCollectionController", "scd:" + configId + " disabled");
                StatsReporter.getInstance().report(configId, 3010);
                return false;
            }

            if (isInCooldown(config)) {
                StatsReporter.getInstance().report(configId, 3011);
                return false;
            }

            if (!checkForeground(config)) {
                Logger.debug("DataCollectionController", "scd:" + configId + " not fg");
                StatsReporter.getInstance().report(configId, 3012);
                return false;
            }

            // Frequency runs before count, and a pass here already moves lastCollectTime, so a
            // later count rejection still starts a new interval.
            if (!checkFrequency(configId, config)) {
                StatsReporter.getInstance().report(configId, 3013);
                return false;
            }

            // Count is checked last, so a rejection by any earlier check never uses up quota.
            if (!checkCount(configId, config)) {
                StatsReporter.getInstance().report(configId, 3014);
                return false;
            }

            Logger.debug("DataCollectionController", "scd:" + configId + ",allow");
            StatsReporter.getInstance().report(configId, 3015);
            return true;
        } catch (Throwable th) {
            Logger.error("DataCollectionController", "scd:" + configId + ",svc err=" + th.getMessage());
            return false;
        }
    }

    /**
     * Foreground always passes; in the background the config passes only when its background mode
     * is non-zero.
     */
    private boolean checkForeground(CollectConfig config) {
        boolean isFg = SDKStateManager.getInstance().isForeground();
        Logger.debug("DataCollectionController", "fg check:" + isFg);

        if (isFg) {
            return true;
        } // fg ok

        return config.getBackgroundMode() != 0; // check bg support
    }

    /**
     * frequency is in milliseconds: 0 means no limit, -1 means at most once per process, and a
     * positive value is the minimum gap between allowed runs. Any other negative value falls
     * through and passes.
     */
    private boolean checkFrequency(int configId, CollectConfig config) {
        int frequency = config.getFrequency(); // interval
        if (frequency == 0) {
            Logger.debug("DataCollectionController", "scd:" + configId + " freq 0");
            return true;
        } // no limit

        ControlState controlState = getControlState(configId, config);
        long now = System.currentTimeMillis();

        if (frequency == -1) {
            // collect once
            if (controlState.collectedOnce.compareAndSet(false, true)) {
                Logger.debug("DataCollectionController", "scd:" + configId + " freq -1 check ok");
                return true;
            }

            Logger.debug("DataCollectionController", "scd:" + configId + " freq -1 collected");
            return false;
        }

        if (frequency > 0) {
            // compare by interval
            synchronized (controlState) {
                // lastCollectTime starts at 0, so the first check sees an elapsed time equal to
                // the current epoch and passes. Example: with frequency 60000 and the last run 30
                // s ago, elapsed 30000 < 60000, so the call skips and the timestamp is unchanged;
                // at 61 s it passes and the timestamp moves to now.
                long elapsed = Math.abs(now - controlState.lastCollectTime); // elapsed time
                long elapsedSec = elapsed / 1000L; // seconds
                // limitSec only feeds the log line, and integer division drops any sub-second
                // part.
                long limitSec = frequency / 1000; // limit seconds
                boolean freqOk;

                if (elapsed >= frequency) {
                    controlState.lastCollectTime = now;
                    freqOk = true;
                    Logger.debug("DataCollectionController", "scd:" + configId + " freq check: elapsed:" + elapsedSec + "s, limit:" + limitSec + "s, result:allow");
                } else {
                    freqOk = false;
                    Logger.debug("DataCollectionController", "scd:" + configId + " freq check: elapsed:" + elapsedSec + "s, limit:" + limitSec + "s, result:skip");
                }

                return freqOk;
            }
        }

        return true;
    }

    /**
     * A limit of zero or less means no quota. Otherwise the counter counts every allowed pass and
     * nothing in this class resets it, so the quota is a lifetime total per id. Example: limit 3
     * allows calls one to three (1/3, 2/3, 3/3) and rejects the fourth.
     */
    private boolean checkCount(int configId, CollectConfig config) {
        long limit = config.getCountLimit(); // quota
        if (limit <= 0) {
            return true;
        } // no limit

        ControlState controlState = getControlState(configId, config);

        // Uses the same lock as checkFrequency, so the compare and the increment cannot be split
        // by another thread.
        synchronized (controlState) {
            if (controlState.count < limit) {
                controlState.count = controlState.count + 1;
                Logger.debug("DataCollectionController", "scd:" + configId + " count check ok:" + controlState.count + "/" + limit);
                return true;
            } else {
                Logger.debug("DataCollectionController", "scd:" + configId + " count limited:" + controlState.count + "/" + limit);
                return false;
            }
        }
    }

    /**
     * Returns the cached state for the id, building a zeroed one through the Callable when none
     * exists; the config argument is not used.
     */
    private ControlState getControlState(final int configId, CollectConfig config) {
        return (ControlState) MapCompatUtils.getOrLoad(controlStates, Integer.valueOf(configId), new Callable() {
            public ControlState createState() {
                Logger.debug("DataCollectionController", "create control state:" + configId);
                ControlState state = new ControlState();
                state.lastCollectTime = 0L;
                state.count = 0;
                return state;
            }

            @Override
            public Object call() {
                return createState();
            }
        });

    }

    /**
     * Normal path: auth and user switch, then every check in checkCollect without forcing.
     */
    public boolean shouldCollect(int configId) {
        return shouldCollectWithAuth(configId, false);
    }

    /**
     * Maps the topic to a config id and applies auth, user switch, config and cooldown. It then
     * uses an interval rule in place of the foreground, frequency and count checks, so
     * controlStates is not changed. lastReportTime serves as the current time and is compared with
     * the time BaseCollector stored for the topic.
     */
    public boolean shouldCollectTopic(String topic, long lastReportTime) {
        int cfgId = getConfigId(topic);

        if (cfgId == -1) {
            Logger.debug("TopicManager", topic + " no config mapping, skip");
            return false;
        } // no config

        try {
            if (!SDKStateManager.getInstance().isAuthorized()) {
                Logger.debug("TopicManager", topic + " scd:" + cfgId + ",no_auth");
                StatsReporter.getInstance().report(cfgId, 3007);
                return false;
            } // no auth

            if (!UserSwitchManager.getInstance().isEnabled(cfgId)) {
                Logger.debug("TopicManager", topic + " scd:" + cfgId + ",usr=f");
                StatsReporter.getInstance().report(cfgId, 3008);
                return false;
            } // user disabled

            CollectConfig config = ConfigManager.getInstance().getConfig(cfgId);
            if (config == null) {
                Logger.debug("TopicManager", topic + " scd:" + cfgId + " disabled");
                StatsReporter.getInstance().report(cfgId, 3010);
                return false;
            } // disabled

            if (isInCooldown(config)) {
                Logger.debug("TopicManager", topic + " scd:" + cfgId + " in rpp");
                StatsReporter.getInstance().report(cfgId, 3011);
                return false;
            } // in rpp

            long lastReported = BaseCollector.getLastReportTime(topic);
            // Falls back to 86400000 ms (one day) when the config gives no positive topic
            // interval.
            long interval = config.getTopicInterval() > 0 ? config.getTopicInterval() : 86400000L;

            // A stored time of 0 means the topic has no report yet, so that call is allowed.
            if (lastReported == 0) {
                Logger.debug("TopicManager", topic + " scd:" + cfgId + " interval:first,allow");
                StatsReporter.getInstance().report(cfgId, 3015);
                return true;
            }

            long elapsed = Math.abs(lastReportTime - lastReported);
            // Strictly greater: with a one-day interval, an elapsed time of exactly one day still
            // skips. Example: 23 hours since the stored report gives elapsed 82800 s against a
            // limit of 86400 s, so status 3016 is reported and false returned.
            boolean isAllow = elapsed > interval;
            long elapsedSec = elapsed / 1000L;
            long limitSec = interval / 1000L;

            if (isAllow) {
                Logger.debug("TopicManager", topic + " scd:" + cfgId + " elapsed:" + elapsedSec + "s,limit:" + limitSec + "s,allow");
                StatsReporter.getInstance().report(cfgId, 3015);
            } else {
                Logger.debug("TopicManager", topic + " scd:" + cfgId + " elapsed:" + elapsedSec + "s,limit:" + limitSec + "s,skip");
                StatsReporter.getInstance().report(cfgId, 3016);
            }

            return isAllow;
        } catch (Throwable th) {
            Logger.error("DataCollectionController", "shouldCollectTopic failed: " + th.getMessage());
            return false;
        }
    }

    /**
     * forceCollect skips only the config and limit checks inside checkCollect; the auth and
     * user-switch gates still apply to forced calls.
     */
    public boolean shouldCollectWithAuth(int configId, boolean forceCollect) {
        try {
            if (!SDKStateManager.getInstance().isAuthorized()) {
                Logger.debug("DataCollectionController", "scd:" + configId + ",no_auth");
                StatsReporter.getInstance().report(configId, 3007);
                return false;
            }

            if (!UserSwitchManager.getInstance().isEnabled(configId)) {
                Logger.debug("DataCollectionController", "scd:" + configId + ",usr=f");
                StatsReporter.getInstance().report(configId, 3008);
                return false;
            }

            return checkCollect(configId, forceCollect);
        } catch (Throwable th) {
            Logger.error("DataCollectionController", "scd:" + configId + ",err=" + th.getMessage());
            return false;
        }
    }

    /**
     * Reports no status codes. The authorization check always runs, and checkUserSwitch gates only
     * the user switch.
     */
    public Object checkAllConditions(int configId, boolean checkUserSwitch, boolean checkRpp, boolean checkFg, boolean checkFreq, boolean checkCount) {
        // Returns Boolean objects rather than a primitive. The frequency and count checks still
        // move their shared state when they pass, so passing false for them is how a caller probes
        // without using quota.
        try {
            if (!SDKStateManager.getInstance().isAuthorized()) {
                Logger.debug("DataCollectionController", "scd:" + configId + ",no_auth");
                return Boolean.FALSE;
            }

            if (checkUserSwitch && !UserSwitchManager.getInstance().isEnabled(configId)) {
                Logger.debug("DataCollectionController", "scd:" + configId + ",usr=f");
                return Boolean.FALSE;
            }

            CollectConfig config = ConfigManager.getInstance().getConfig(configId);
            if (config == null) {
                Logger.debug("DataCollectionController", "scd:" + configId + " disabled");
                return Boolean.FALSE;
            }

            if (checkRpp && isInCooldown(config)) {
                return Boolean.FALSE;
            }

            if (checkFg && !checkForeground(config)) {
                return Boolean.FALSE;
            }

            if (checkFreq && !checkFrequency(configId, config)) {
                return Boolean.FALSE;
            }

            if (checkCount && !checkCount(configId, config)) {
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        } catch (Throwable th) {
            Logger.error("DataCollectionController", "scd:" + configId + ",all err=" + th.getMessage());
            return Boolean.FALSE;
        }
    }

    /**
     * The id is in cooldown while fewer than cooldown ms have passed since the server time held by
     * SDKStateManager. Ids in weeklyIds get at least 604800000 ms, which is seven days.
     */
    public boolean isInCooldown(CollectConfig config) {
        int configId = config.getConfigId();
        long cooldown = config.getCooldown();

        if (weeklyIds.contains(configId)) {
            cooldown = Math.max(cooldown, 604800000L);
        } // weekly interval

        if (cooldown <= 0) {
            return false;
        } // no cooldown

        long serverTime = SDKStateManager.getInstance().getServerTime();
        // Without a positive server time the id counts as in cooldown, so any id with a cooldown
        // is blocked until a server time is known.
        if (serverTime <= 0) {
            Logger.debug("DataCollectionController", "scd:" + configId + " server time <=0,value=" + serverTime + "result: in rpp");
            return true;
        }

        // Example: cooldown 3600000 and a server time 1800000 ms ago give elapsed 1800 s < 3600 s,
        // so the id is in cooldown. Because of abs, a server time ahead of the local clock also
        // counts as elapsed time.
        long elapsed = Math.abs(System.currentTimeMillis() - serverTime);
        long elapsedSec = elapsed / 1000L;
        long limitSec = cooldown / 1000L;
        boolean isCooldown = elapsed < cooldown;

        if (isCooldown) {
            Logger.debug("DataCollectionController", "scd:" + configId + " elapsed:" + elapsedSec + "s, limit:" + limitSec + "s, result: in rpp");
        }
        return isCooldown;
    }

    /**
     * synchronized guards seenTags, a plain ArrayList, so two threads cannot both treat a tag as
     * new. The result is in ms: the first call for a tag adds the config's cold delay and later
     * calls return only extraDelay. Example: cold 5000 and extra 2000 give 7000 first, then 2000.
     */
    public synchronized long calcTaskDelay(String tag, int configId, long extraDelay) { // calc start delay
        try {
            CollectConfig config = ConfigManager.getInstance().getConfig(configId);
            // With no config the tag is not recorded, so the cold delay still applies on a later
            // call once a config exists.
            if (config == null) {
                Logger.debug("DataCollectionController", "tag:" + tag + " scd:" + configId + " no config, delay:" + (extraDelay / 1000L) + "s");
                return extraDelay;
            }

            long coldDelay = config.getColdDelay(); // cold start delay

            if (seenTags.contains(tag)) {
                coldDelay = 0L; // already run, no cold
            } else {
                seenTags.add(tag);
            } // first run, apply cold

            long totalDelay = coldDelay + extraDelay;
            long totalSec = totalDelay / 1000L;
            Logger.debug("DataCollectionController", "tag:" + tag + " scd:" + configId + " calc delay:" + totalSec + "s (cold:" + (coldDelay / 1000L) + "s + extra:" + (extraDelay / 1000L) + "s)");
            return totalDelay;
        } catch (Exception e) {
            Logger.warn("DataCollectionController", "calc task delay failed, tag:" + tag + " scd:" + configId + ", err:" + e.getMessage());
            return extraDelay;
        }
    }

    /**
     * -1 marks an unmapped topic; shouldCollectTopic relies on it to skip.
     */
    public int getConfigId(String topic) {
        Integer cfgId = (Integer) ConfigRegistry.topicConfigIds.get(topic);
        return cfgId != null ? cfgId.intValue() : -1;
    }

    /**
     * Returns 0 when no interval is registered for the topic.
     */
    public long getTopicInterval(String topic) {
        Long interval = (Long) ConfigRegistry.topicIntervals.get(topic);
        return interval != null ? interval.longValue() : 0;
    }
}
