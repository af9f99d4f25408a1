package cn.jiguang.commons.model;

/**
 * One running process of the 1102 list: its command line and its start time in ms.
 */
public class ProcessRecord {
    public String content;
    public long timestamp;
}
