package cn.jiguang.commons.model;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Per config id collection state of DataCollectionController.
 */
public class ControlState {
    public long lastCollectTime;
    public long count;
    public final AtomicBoolean collectedOnce = new AtomicBoolean(false);
}
