package cn.jiguang.commons.model;

/**
 * A package's traffic and last active time, as NetStatUtils merges them.
 */
public class TrafficRecord {
    public String packageName;
    public long timestamp;
    public long rxBytes;
    public long txBytes;
}
