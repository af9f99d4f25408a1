package cn.jiguang.commons.config;

import cn.jiguang.commons.model.CollectConfig;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Per config id rules; the server's config arrives through setConfig.
 */
public class ConfigManager {
    private final ConcurrentHashMap configs = new ConcurrentHashMap();

    private ConfigManager() {
    }

    private abstract static class InstanceHolder {
        private static final ConfigManager INSTANCE = new ConfigManager();
    }

    public static ConfigManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setConfig(CollectConfig config) {
        if (config != null) {
            configs.put(Integer.valueOf(config.getConfigId()), config);
        }
    }

    /**
     * The config set for the id, else a default without limits for a registered id, else null
     * (disabled).
     */
    public CollectConfig getConfig(int configId) {
        CollectConfig config = (CollectConfig) configs.get(Integer.valueOf(configId));
        if (config != null) {
            return config;
        }
        return ConfigRegistry.isRegistered(configId)
                ? new CollectConfig(configId, 0, 0, 0L, 1, 0L, 0L, -1L) : null;
    }
}
