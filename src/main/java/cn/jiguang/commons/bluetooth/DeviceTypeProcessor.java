/*
 * Classifies a peripheral from its Bluetooth class, checking the exact device class before the
 * major class.
 */
package cn.jiguang.commons.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import cn.jiguang.commons.bean.Peripheral;

/**
 * Sets the peripheral type from its Bluetooth class: 1 headset or hands-free, 8 other audio/video.
 */
public abstract class DeviceTypeProcessor {

    public static void setDeviceType(Peripheral peripheral, BluetoothDevice device, BluetoothClass bluetoothClass) {
        if (peripheral == null || bluetoothClass == null) {
            return;
        }
        int deviceClass = bluetoothClass.getDeviceClass();
        // The exact check comes first because headset and hands-free classes also fall under the
        // AUDIO_VIDEO major class and would otherwise get 8; any other major class leaves the type
        // unchanged.
        if (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
            peripheral.setType(1);
        } else if (bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO) {
            peripheral.setType(8);
        }
    }
}
