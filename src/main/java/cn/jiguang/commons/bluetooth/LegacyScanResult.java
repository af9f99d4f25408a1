package cn.jiguang.commons.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

/**
 * A device found by classic discovery, or by the legacy LE scan with its advertisement bytes.
 */
public class LegacyScanResult {
    public BluetoothDevice device;
    public int rssi;
    public BluetoothClass deviceClass;
    public String name;
    // null for a classic discovery result
    public byte[] scanRecord;
}
