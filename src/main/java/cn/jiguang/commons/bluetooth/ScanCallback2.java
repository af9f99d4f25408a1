package cn.jiguang.commons.bluetooth;

import cn.jiguang.commons.bean.BleInfo;

/**
 * The caller's callback for BluetoothUtils.startScan.
 */
public interface ScanCallback2 {
    void onSuccess(BleInfo bleInfo);

    void onFailure(String reason);
}
