package cn.jiguang.commons.collect;

/**
 * State that the embedding app hands in: consent, foreground, auxiliary process, server time.
 */
public class SDKStateManager {
    private volatile boolean authorized;
    private volatile boolean foreground;
    private volatile boolean auxiliary;
    private volatile long serverTime;

    private SDKStateManager() {
    }

    private abstract static class InstanceHolder {
        private static final SDKStateManager INSTANCE = new SDKStateManager();
    }

    public static SDKStateManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * False until the app grants consent: nothing is collected before that.
     */
    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean isAuxiliary() {
        return auxiliary;
    }

    public void setAuxiliary(boolean auxiliary) {
        this.auxiliary = auxiliary;
    }

    /**
     * Server time in ms, 0 when unknown.
     */
    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }
}
