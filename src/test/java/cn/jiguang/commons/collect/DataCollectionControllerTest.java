/*
 * Robolectric tests of the DataCollectionController singleton's gates. Each decision is checked
 * both by its boolean result and by the "id:<id>,code:<code>" line logged under the tag
 * StatsReporter. Before each test, setUp restores consent and foreground and sets the server time
 * to 0. Configs are installed per id through ConfigManager, and the singletons keep counters and
 * tags between tests, so each case uses a fresh id. The cases cover consent, user switch, missing
 * config, frequency, count limit, background mode, cooldown, selective checks, topic intervals and
 * the cold-start delay.
 */
package cn.jiguang.commons.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.jiguang.commons.appinfo.ContextHolder;
import cn.jiguang.commons.collector.BaseCollector;
import cn.jiguang.commons.config.ConfigManager;
import cn.jiguang.commons.config.ConfigRegistry;
import cn.jiguang.commons.config.UserSwitchManager;
import cn.jiguang.commons.model.CollectConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The gates, each with a config of its own id, as the server's config sets them.
 */
@RunWith(RobolectricTestRunner.class)
public class DataCollectionControllerTest {
    private final DataCollectionController controller = DataCollectionController.getInstance();

    @Before
    public void setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication());
        SDKStateManager.getInstance().setAuthorized(true);
        SDKStateManager.getInstance().setForeground(true);
        // A server time of 0 counts as unknown, and isInCooldown treats that as still cooling
        // down.
        SDKStateManager.getInstance().setServerTime(0L);
    }

    /**
     * The arguments are frequency, count limit, cooldown and background mode. The seventh field is
     * fixed at 5000 ms, which is the cold delay calcTaskDelay adds below, and the TTL is -1.
     */
    private static void config(int id, int frequency, int countLimit, long cooldown, int backgroundMode) {
        ConfigManager.getInstance().setConfig(
                new CollectConfig(id, frequency, countLimit, cooldown, backgroundMode, 0L, 5000L, -1L));
    }

    /**
     * Logs build up over a test and the match is exact, so true means the code was logged at some
     * point before, not necessarily by the last call.
     */
    private static boolean reported(int id, int code) {
        String line = "id:" + id + ",code:" + code;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatsReporter")) {
            if (line.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void consentUserSwitchAndConfigGateEveryCollect() {
        // Code 3015 is logged when a collect is allowed.
        assertTrue(controller.shouldCollect(1011));
        assertTrue(reported(1011, 3015));

        SDKStateManager.getInstance().setAuthorized(false);
        // Without consent even a forced call is refused, with code 3007, so consent ranks above
        // forcing.
        assertFalse(controller.shouldCollectWithAuth(1011, true));
        assertTrue(reported(1011, 3007));
        SDKStateManager.getInstance().setAuthorized(true);

        // A disabled user switch refuses the collect with code 3008. It is turned back on at once
        // so later tests see it enabled.
        UserSwitchManager.getInstance().setEnabled(1013, false);
        assertFalse(controller.shouldCollect(1013));
        assertTrue(reported(1013, 3008));
        UserSwitchManager.getInstance().setEnabled(1013, true);

        assertFalse(controller.shouldCollect(9000)); // no config: disabled
        assertTrue(reported(9000, 3010));
        // Forcing gets past a missing config and logs 3009 instead of 3010.
        assertTrue(controller.shouldCollectWithAuth(9000, true)); // forced
        assertTrue(reported(9000, 3009));
    }

    @Test
    public void frequencyOnceAndCountLimitCollects() {
        // With a 60000 ms frequency, a second call inside the window is refused with code 3013.
        config(9001, 60000, 0, 0L, 1);
        assertTrue(controller.shouldCollect(9001));
        assertFalse(controller.shouldCollect(9001));
        assertTrue(reported(9001, 3013));

        // A frequency of -1 also refuses the second call, even without any window.
        config(9002, -1, 0, 0L, 1);
        assertTrue(controller.shouldCollect(9002));
        assertFalse(controller.shouldCollect(9002));

        // A count limit of 2 allows two calls and refuses the third with code 3014.
        config(9003, 0, 2, 0L, 1);
        assertTrue(controller.shouldCollect(9003));
        assertTrue(controller.shouldCollect(9003));
        assertFalse(controller.shouldCollect(9003));
        assertTrue(reported(9003, 3014));
    }

    @Test
    public void backgroundModeAndCooldownAgainstServerTime() {
        // In the background, mode 0 is refused with code 3012, while mode 1 is allowed.
        config(9004, 0, 0, 0L, 0);
        SDKStateManager.getInstance().setForeground(false);
        assertFalse(controller.shouldCollect(9004));
        assertTrue(reported(9004, 3012));
        config(9005, 0, 0, 0L, 1);
        assertTrue(controller.shouldCollect(9005));

        // The one-hour cooldown is measured from the server time. 60000 ms ago is less than
        // 3600000, so it is still cooling down; 7200000 ms ago is more, so it is free.
        CollectConfig cooldown = new CollectConfig(9006, 0, 0, 3600000L, 1, 0L, 0L, -1L);
        assertTrue(controller.isInCooldown(cooldown)); // server time unknown
        SDKStateManager.getInstance().setServerTime(System.currentTimeMillis() - 60000L);
        assertTrue(controller.isInCooldown(cooldown));
        SDKStateManager.getInstance().setServerTime(System.currentTimeMillis() - 7200000L);
        assertFalse(controller.isInCooldown(cooldown));
        // 1106 always waits at least a week
        assertTrue(controller.isInCooldown(new CollectConfig(1106, 0, 0, 0L, 1, 0L, 0L, -1L)));
    }

    @Test
    public void checkAllConditionsAppliesOnlyTheChecksAskedFor() {
        config(9007, -1, 0, 0L, 0);
        SDKStateManager.getInstance().setForeground(false);
        assertEquals(Boolean.TRUE, controller.checkAllConditions(9007, true, true, false, false, false));
        assertEquals(Boolean.FALSE, controller.checkAllConditions(9007, true, true, true, false, false));
        UserSwitchManager.getInstance().setEnabled(9007, false);
        assertEquals(Boolean.TRUE, controller.checkAllConditions(9007, false, false, false, true, false));
        assertEquals(Boolean.FALSE, controller.checkAllConditions(9007, true, false, false, false, false));
        assertEquals(Boolean.FALSE, controller.checkAllConditions(9007, false, false, false, true, false));
    }

    @Test
    public void topicReportsFollowTheirInterval() {
        // A topic with no config id mapped is refused outright.
        assertFalse(controller.shouldCollectTopic("unmapped", 1L));
        ConfigRegistry.topicConfigIds.put("t", 9008);
        ConfigRegistry.topicIntervals.put("t", 1000L);
        assertEquals(9008, controller.getConfigId("t"));
        assertEquals(1000L, controller.getTopicInterval("t"));
        // An unmapped topic reports an interval of 0.
        assertEquals(0L, controller.getTopicInterval("unmapped"));

        ConfigManager.getInstance().setConfig(new CollectConfig(9008, 0, 0, 0L, 1, 1000L, 0L, -1L));
        long now = System.currentTimeMillis();
        assertTrue(controller.shouldCollectTopic("t", now)); // never reported
        // After a report at now, now + 1000 is refused with code 3016 and now + 1001 is allowed,
        // so more time than the 1000 ms interval must pass.
        BaseCollector.setLastReportTime("t", now);
        assertFalse(controller.shouldCollectTopic("t", now + 1000L));
        assertTrue(reported(9008, 3016));
        assertTrue(controller.shouldCollectTopic("t", now + 1001L));
    }

    @Test
    public void coldDelayIsAddedOnceATag() {
        config(9009, 0, 0, 0L, 1);
        // The first call for a tag adds the config's 5000 ms cold delay, giving 2000 + 5000 =
        // 7000. A repeat of the tag gets the base delay only, and id 9999 has no config, so it
        // adds nothing.
        assertEquals(7000L, controller.calcTaskDelay("task", 9009, 2000L));
        assertEquals(2000L, controller.calcTaskDelay("task", 9009, 2000L));
        assertEquals(2000L, controller.calcTaskDelay("other", 9999, 2000L));
    }
}
