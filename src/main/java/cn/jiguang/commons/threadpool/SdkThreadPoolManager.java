/*
 * Runs the library's background tasks on one lazily created singleton executor. The boolean result
 * tells the caller whether a task was accepted.
 */
package cn.jiguang.commons.threadpool;

import cn.jiguang.commons.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the library's background tasks.
 */
public class SdkThreadPoolManager {

    public enum TaskType {
        DEVICE_INFO
    }

    /**
     * A single-thread executor, so accepted tasks run one at a time in submission order, whatever
     * TaskType they carry.
     */
    private final ExecutorService deviceInfoExecutor = Executors.newSingleThreadExecutor();

    private SdkThreadPoolManager() {
    }

    private abstract static class InstanceHolder {
        private static final SdkThreadPoolManager INSTANCE = new SdkThreadPoolManager();
    }

    public static SdkThreadPoolManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * False when the task is null or the executor rejects it.
     */
    public boolean execute(Runnable task, TaskType type) {
        if (task == null) {
            return false;
        }
        try {
            // The type is used only in the log line; every task goes to this same executor.
            deviceInfoExecutor.execute(task);
            return true;
        } catch (Exception e) {
            Logger.warn("SdkThreadPoolManager", "rejected:" + type + ":" + e.getMessage());
            return false;
        }
    }
}
