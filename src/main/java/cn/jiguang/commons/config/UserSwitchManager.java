/*
 * Keeps one process-wide table of on/off switches keyed by config id, reached through a lazily
 * created singleton. Callers write switches with setEnabled, and gates read them with isEnabled.
 */
package cn.jiguang.commons.config;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The user's per id switches; an id is enabled unless switched off.
 */
public class UserSwitchManager {
    private final ConcurrentHashMap switches = new ConcurrentHashMap();

    private UserSwitchManager() {
    }

    private abstract static class InstanceHolder {
        private static final UserSwitchManager INSTANCE = new UserSwitchManager();
    }

    public static UserSwitchManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setEnabled(int configId, boolean enabled) {
        switches.put(Integer.valueOf(configId), Boolean.valueOf(enabled));
    }

    public boolean isEnabled(int configId) {
        Boolean enabled = (Boolean) switches.get(Integer.valueOf(configId));
        // An id with no entry counts as enabled, so an id turns off only after setEnabled(id,
        // false).
        return enabled == null || enabled.booleanValue();
    }
}
