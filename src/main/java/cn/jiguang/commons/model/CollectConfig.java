package cn.jiguang.commons.model;

/**
 * Collection rules of one config id, as the server's config sets them.
 */
public class CollectConfig {
    private final int configId;
    private final int frequency;
    private final int countLimit;
    private final long cooldown;
    private final int backgroundMode;
    private final long topicInterval;
    private final long coldDelay;
    private final long expireTime;

    /**
     * @param frequency      ms between collects: 0 none, -1 once, above 0 the gap
     * @param countLimit     collects allowed, 0 or less unlimited
     * @param cooldown       ms after the server time in which nothing is collected
     * @param backgroundMode 0 collects in the foreground only
     * @param topicInterval  ms between topic reports, 0 or less one day
     * @param coldDelay      ms added to a task's first start
     * @param expireTime     cache TTL in ms, below 0 the default
     */
    public CollectConfig(int configId, int frequency, int countLimit, long cooldown, int backgroundMode,
                         long topicInterval, long coldDelay, long expireTime) {
        this.configId = configId;
        this.frequency = frequency;
        this.countLimit = countLimit;
        this.cooldown = cooldown;
        this.backgroundMode = backgroundMode;
        this.topicInterval = topicInterval;
        this.coldDelay = coldDelay;
        this.expireTime = expireTime;
    }

    public int getConfigId() {
        return configId;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getCountLimit() {
        return countLimit;
    }

    public long getCooldown() {
        return cooldown;
    }

    public int getBackgroundMode() {
        return backgroundMode;
    }

    public long getTopicInterval() {
        return topicInterval;
    }

    public long getColdDelay() {
        return coldDelay;
    }

    public long getExpireTime() {
        return expireTime;
    }
}
