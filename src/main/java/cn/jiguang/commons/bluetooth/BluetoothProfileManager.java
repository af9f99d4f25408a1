/*
 * Obtains A2DP and headset proxies from the adapter and blocks the requesting thread for up to
 * three seconds while both arrive. The shared listener stores each proxy in an atomic reference
 * when it connects and clears it when it disconnects. The state queries and the connected-device
 * list read those references and fall back to disconnected or empty when a proxy is absent or a
 * call fails. closeProfileProxies takes each proxy out and hands it back to the adapter.
 */
package cn.jiguang.commons.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import cn.jiguang.commons.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 蓝牙Profile管理器
 * 负责A2DP和Headset Profile的申请、状态查询和资源释放
 */
public class BluetoothProfileManager {

    /**
     * These hold null until the listener delivers a proxy, and again after the proxy disconnects
     * or is closed.
     */
    private final AtomicReference a2dpProxy = new AtomicReference();
    private final AtomicReference headsetProxy = new AtomicReference();
    
    /**
     * volatile lets the listener callback see the latch created by the requesting thread.
     */
    private volatile CountDownLatch connectLatch;
    
    /**
     * 申请A2DP和Headset Profile
     * @param context 上下文
     * @param adapter 蓝牙适配器
     */
    public void requestProfileProxies(Context context, BluetoothAdapter adapter) {
        if (adapter == null || context == null) {
            return;
        }
        
        // The latch is created before either request, so a callback that arrives at once still
        // counts down. It holds one count per profile.
        connectLatch = new CountDownLatch(2);
        
        adapter.getProfileProxy(context, serviceListener, BluetoothProfile.A2DP);
        adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
        
        Logger.i("BluetoothProfileManager", "profile proxies requested");
        
        try {
            // This returns false after 3000 ms if either proxy has not arrived. The method goes on
            // anyway, and a later arrival is still stored by the listener.
            boolean completed = connectLatch.await(3000, TimeUnit.MILLISECONDS);
            Logger.i("BluetoothProfileManager", "profile proxies ready: " + completed);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag keeps the interruption visible to the caller.
            Thread.currentThread().interrupt();
            Logger.e("BluetoothProfileManager", "profile wait interrupted");
        }
    }
    
    /**
     * Profile服务连接监听器
     */
    private final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                a2dpProxy.set((BluetoothA2dp) proxy);
                Logger.i("BluetoothProfileManager", "A2DP profile connected");
            } else if (profile == BluetoothProfile.HEADSET) {
                headsetProxy.set((BluetoothHeadset) proxy);
                Logger.i("BluetoothProfileManager", "headset profile connected");
            }
            // Any connected profile counts down, and only A2DP and HEADSET are requested with this
            // listener.
            if (connectLatch != null) {
                connectLatch.countDown();
            }
        }
        
        @Override
        public void onServiceDisconnected(int profile) {
            // A disconnect only clears the stored proxy, so later queries fall back to
            // disconnected or empty results.
            if (profile == BluetoothProfile.A2DP) {
                a2dpProxy.set(null);
                Logger.i("BluetoothProfileManager", "A2DP profile disconnected");
            } else if (profile == BluetoothProfile.HEADSET) {
                headsetProxy.set(null);
                Logger.i("BluetoothProfileManager", "headset profile disconnected");
            }
        }
    };
    
    /**
     * 获取A2DP连接状态
     * @param device 蓝牙设备
     * @return 连接状态（BluetoothProfile.STATE_DISCONNECTED/CONNECTING/CONNECTED/DISCONNECTING）
     */
    public int getA2dpState(BluetoothDevice device) {
        BluetoothA2dp profile = (BluetoothA2dp) a2dpProxy.get();
        if (profile == null || device == null) {
            // A missing proxy or a failed query looks the same as a disconnected device.
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        try {
            // This returns one of the BluetoothProfile STATE_ values for this device.
            return profile.getConnectionState(device);
        } catch (Exception e) {
            Logger.e("BluetoothProfileManager", "get A2DP state failed: " + e.getMessage());
            return BluetoothProfile.STATE_DISCONNECTED;
        }
    }
    
    /**
     * 获取Headset连接状态
     * @param device 蓝牙设备
     * @return 连接状态（BluetoothProfile.STATE_DISCONNECTED/CONNECTING/CONNECTED/DISCONNECTING）
     */
    public int getHeadsetState(BluetoothDevice device) {
        BluetoothHeadset profile = (BluetoothHeadset) headsetProxy.get();
        if (profile == null || device == null) {
            // Like getA2dpState, a missing proxy, a null device or a failed query all read as
            // disconnected.
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        try {
            return profile.getConnectionState(device);
        } catch (Exception e) {
            Logger.e("BluetoothProfileManager", "get headset state failed: " + e.getMessage());
            return BluetoothProfile.STATE_DISCONNECTED;
        }
    }
    
    /**
     * 获取所有通过Profile连接的设备
     * @return 设备列表
     */
    public List getConnectedDevices() {
        List devices = new ArrayList();
        
        BluetoothA2dp a2dp = (BluetoothA2dp) a2dpProxy.get();
        if (a2dp != null) {
            try {
                List a2dpConnected = a2dp.getConnectedDevices();
                if (a2dpConnected != null) {
                    devices.addAll(a2dpConnected);
                }
            } catch (Exception e) {
                Logger.e("BluetoothProfileManager", "get A2DP connected devices failed: " + e.getMessage());
            }
        }
        
        BluetoothHeadset headset = (BluetoothHeadset) headsetProxy.get();
        if (headset != null) {
            try {
                List headsetConnected = headset.getConnectedDevices();
                if (headsetConnected != null) {
                    for (BluetoothDevice device : (List<BluetoothDevice>) headsetConnected) {
                        // BluetoothDevice equality compares addresses, so a device connected on
                        // both profiles is listed once.
                        if (!devices.contains(device)) {
                            devices.add(device);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e("BluetoothProfileManager", "get headset connected devices failed: " + e.getMessage());
            }
        }
        
        return devices;
    }
    
    /**
     * 关闭Profile代理
     * @param adapter 蓝牙适配器
     */
    public void closeProfileProxies(BluetoothAdapter adapter) {
        // With a null adapter the proxies stay held and are not closed.
        if (adapter == null) {
            return;
        }
        
        // getAndSet takes each proxy out before closing it, so concurrent calls close it at most
        // once.
        BluetoothA2dp a2dp = (BluetoothA2dp) a2dpProxy.getAndSet(null);
        if (a2dp != null) {
            try {
                adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
            } catch (Exception e) {
                Logger.e("BluetoothProfileManager", "close A2DP proxy failed: " + e.getMessage());
            }
        }
        
        BluetoothHeadset headset = (BluetoothHeadset) headsetProxy.getAndSet(null);
        if (headset != null) {
            try {
                adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            } catch (Exception e) {
                Logger.e("BluetoothProfileManager", "close headset proxy failed: " + e.getMessage());
            }
        }
        
        Logger.i("BluetoothProfileManager", "profile proxies closed");
    }
}
