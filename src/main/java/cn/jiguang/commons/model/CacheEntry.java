package cn.jiguang.commons.model;

import cn.jiguang.commons.log.Logger;

/**
 * A cached value with its TTL (expireTime, ms) and the time it was set. The stored forms are
 * "expireTime|setTime" (meta) and "expireTime|setTime|data" (full).
 */
public class CacheEntry {
    private Object data;
    public long expireTime;
    public long setTime;

    public CacheEntry(Object data, long expireTime, long setTime) {
        update(data, expireTime, setTime);
    }

    public synchronized void update(Object data, long expireTime, long setTime) {
        this.data = data;
        this.expireTime = expireTime;
        this.setTime = setTime;
    }

    public Object getData() {
        return data;
    }

    public boolean isValid() {
        return System.currentTimeMillis() - setTime < expireTime;
    }

    public String toMetaString() {
        return expireTime + "|" + setTime;
    }

    public String toFullString() {
        return toMetaString() + "|" + (data != null ? String.valueOf(data) : "");
    }

    /**
     * Reads both forms; null when the text is unreadable.
     */
    public static CacheEntry parse(String str) {
        try {
            String[] parts = str.split("\\|", 3);
            if (parts.length < 2) {
                return null;
            }
            Object data = parts.length == 3 ? parts[2] : null;
            return new CacheEntry(data, Long.parseLong(parts[0]), Long.parseLong(parts[1]));
        } catch (Exception e) {
            Logger.warn("CacheEntry", "parse err:" + e.getMessage());
            return null;
        }
    }
}
