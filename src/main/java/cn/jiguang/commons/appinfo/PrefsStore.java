/*
 * Wraps one private SharedPreferences file as a lazily created singleton whose reads fall back to
 * the caller's default and whose writes report false on any exception. The preferences are looked
 * up through ContextHolder on every call, so setContext must run before first use.
 */
package cn.jiguang.commons.appinfo;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.commons.log.Logger;

/**
 * The library's one SharedPreferences file.
 */
public class PrefsStore {
    private static final String PREFS_NAME = "cn_jiguang_commons";

    private PrefsStore() {
    }

    private abstract static class InstanceHolder {
        private static final PrefsStore INSTANCE = new PrefsStore();
    }

    public static PrefsStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private SharedPreferences prefs() {
        return ContextHolder.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        try {
            return prefs().getString(key, def);
        } catch (Exception e) {
            Logger.warn("PrefsStore", "get err:" + key + ":" + e.getMessage());
            return def;
        }
    }

    public boolean putString(String key, String value) {
        try {
            // commit writes synchronously and returns whether the write reached storage, which is
            // what the caller gets back.
            return prefs().edit().putString(key, value).commit();
        } catch (Exception e) {
            Logger.warn("PrefsStore", "put err:" + key + ":" + e.getMessage());
            return false;
        }
    }

    public boolean remove(String key) {
        try {
            return prefs().edit().remove(key).commit();
        } catch (Exception e) {
            Logger.warn("PrefsStore", "remove err:" + key + ":" + e.getMessage());
            return false;
        }
    }
}
