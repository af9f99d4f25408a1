/*
 * Runs one Bluetooth collection pass at a time through a lazily created singleton, and reports
 * either a BleInfo or a failure message to a ScanCallback2. startScan first checks that the
 * adapter is enabled and reads the granted permissions. It then asks DataCollectionController, per
 * config id and authCode, which of four sources to use: bonded devices, connected devices, BLE
 * scan and classic scan. Bonded and connected devices go straight into resultProcessor, while scan
 * results are gathered by bleScanner and then fed to resultProcessor one by one. The call blocks
 * its thread during the scan, and every path through its try block ends in cleanup.
 */
package cn.jiguang.commons.appinfo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.jiguang.commons.bean.BleInfo;
import cn.jiguang.commons.bluetooth.BluetoothDeviceManager;
import cn.jiguang.commons.bluetooth.BluetoothProfileManager;
import cn.jiguang.commons.bluetooth.BluetoothScanner;
import cn.jiguang.commons.bluetooth.ScanCallback2;
import cn.jiguang.commons.collect.DataCollectionController;
import cn.jiguang.commons.log.Logger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothUtils {
    /**
     * Null below API 23 or without a context. Below API 23 getAdapter falls back to the default
     * adapter, but connected devices are then never loaded.
     */
    private final BluetoothManager bluetoothManager;
    private final BluetoothScanner bleScanner;
    private final BluetoothProfileManager profileManager;
    private final BluetoothDeviceManager resultProcessor;

    /**
     * Set true only after requestProfileProxies returns without throwing, and reset by cleanup at
     * the end of each startScan.
     */
    private volatile boolean profilesReady = false;
    /**
     * Guards startScan so only one run proceeds at a time; a caller that loses the race returns at
     * once without any callback.
     */
    private final AtomicBoolean scanning = new AtomicBoolean(false);

    /**
     * Holder idiom: the JVM initializes InstanceHolder on the first getInstance call, so the
     * singleton is built lazily and exactly once.
     */
    private static class InstanceHolder {
        private static final BluetoothUtils instance = new BluetoothUtils();
    }

    public static BluetoothUtils getInstance() {
        return InstanceHolder.instance;
    }

    private BluetoothUtils() {
        Context context = ContextHolder.getContext();

        this.bluetoothManager = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context != null)
                ? (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)
                : null;

        this.profileManager = new BluetoothProfileManager();
        this.resultProcessor = new BluetoothDeviceManager(profileManager);
        this.bleScanner = new BluetoothScanner();
    }

    /**
     * 初始化 Profile 代理（清理前只初始化一次）
     */
    private void initProfiles(BluetoothAdapter adapter) {
        // Because cleanup clears profilesReady after every run, proxies are requested again on
        // each run that needs bonded or connected devices.
        if (profilesReady) {
            return;
        }
        try {
            Context context = ContextHolder.getContext();
            // With a null adapter or context nothing is requested and the flag stays false. Errors
            // are only logged, so the run continues without profile proxies.
            if (adapter != null && context != null) {
                profileManager.requestProfileProxies(context, adapter);
                profilesReady = true;
                Logger.i("BluetoothUtils", "profile manager initialized");
            }
        } catch (SecurityException e) {
            Logger.w("BluetoothUtils", "init profile failed:perm:" + e.getMessage());
        } catch (Exception e) {
            Logger.w("BluetoothUtils", "init profile failed:" + e.getMessage());
        }
    }

    private boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            Logger.w("BluetoothUtils", "bluetooth adapter is null");
            return false;
        }
        if (!adapter.isEnabled()) {
            Logger.w("BluetoothUtils", "bluetooth is not enabled");
            return false;
        }
        return true;
    }

    private void logSourceState(String sourceName, boolean enabled, int configId) {
        Logger.i("BluetoothUtils", "source " + sourceName + " enabled=" + enabled + ", configId=" + configId);
    }

    private void logPermissionState(boolean canClassic, boolean canAdmin, boolean canLocation, boolean canScan, boolean canConnect) {
        Logger.i("BluetoothUtils", "permission state: bt=" + canClassic + ", btAdmin=" + canAdmin
                + ", location=" + canLocation + ", btScan=" + canScan
                + ", btConnect=" + canConnect + ", sdk=" + Build.VERSION.SDK_INT);
    }

    private boolean hasConnectPermission(boolean hasClassicPermission, boolean canConnect) {
        // From API 31 the BLUETOOTH_CONNECT runtime permission decides. Before that, the classic
        // flag passed in by startScan decides, which requires BLUETOOTH and BLUETOOTH_ADMIN
        // together.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? canConnect : hasClassicPermission;
    }

    private boolean canScanBle(boolean hasClassicPermission, boolean canLocation, boolean canScan) {
        // API 31 and up needs BLUETOOTH_SCAN alone, API 23 to 30 needs the classic permission plus
        // location, and below 23 the classic permission alone suffices. For example, on API 30
        // with both Bluetooth permissions but no location permission, this returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return canScan;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return hasClassicPermission && canLocation;
        }
        return hasClassicPermission;
    }

    private boolean canScanClassic(boolean hasClassicPermission, boolean canLocation, boolean canScan) {
        // Same rule as canScanBle; startScan additionally requires the BLE hardware feature for
        // the BLE source only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return canScan;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return hasClassicPermission && canLocation;
        }
        return hasClassicPermission;
    }

    private boolean hasBleFeature() {
        Context context = ContextHolder.getContext();
        // A null context counts as no BLE feature, which turns the BLE scan source off.
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private BluetoothAdapter getAdapter() {
        // API 23 and up goes through the BluetoothManager taken in the constructor and yields null
        // if there is none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * 统一资源清理
     */
    private void cleanup() {
        // Runs from startScan's finally block. If stopScan or closeProfileProxies throws, the
        // error is only logged and profilesReady keeps its old value; with a null adapter only the
        // flag is reset.
        try {
            BluetoothAdapter adapter = getAdapter();
            if (adapter != null) {
                bleScanner.stopScan(adapter);
                profileManager.closeProfileProxies(adapter);
            }
            profilesReady = false;
            Logger.i("BluetoothUtils", "all resources cleaned up");
        } catch (Exception e) {
            Logger.w("BluetoothUtils", "cleanup failed: " + e.getMessage());
        }
    }

    /**
     * 扫描蓝牙设备，结果通过回调返回
     *
     * @param callback 结果回调
     * @param authCode 调用方是否授权
     */
    public void startScan(ScanCallback2 callback, boolean authCode) {
        // compareAndSet makes the check and the claim one atomic step, so two concurrent callers
        // cannot both pass.
        if (!scanning.compareAndSet(false, true)) {
            Logger.w("BluetoothUtils", "ble collecting, skip");
            return;
        }

        Logger.i("BluetoothUtils", "============= START BLUETOOTH SCAN =============");

        // This check sits before the try block, so the finally does not run here and the flag must
        // be released by hand. The later early returns inside the try rely on the finally instead.
        if (!isBluetoothEnabled()) {
            Logger.i("BluetoothUtils", "prerequisites check failed");
            scanning.set(false);
            if (callback != null) {
                callback.onFailure("prerequisites check failed");
            }
            return;
        }

        try {
            BluetoothAdapter adapter = getAdapter();
            if (adapter == null) {
                Logger.w("BluetoothUtils", "bluetooth adapter is null");
                if (callback != null) {
                    callback.onFailure("bluetooth adapter is null");
                }
                return;
            }

            boolean hasClassicPermission = PermissionUtils.hasBluetoothPermission();
            boolean canAdmin = PermissionUtils.hasBluetoothAdminPermission();
            boolean canLocation = PermissionUtils.hasLocationPermission();
            // Below API 31 these two flags are forced to false, and the helper methods fall back
            // to the older permissions.
            boolean canScan = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && PermissionUtils.checkPermission("android.permission.BLUETOOTH_SCAN");
            boolean canConnect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && PermissionUtils.checkPermission("android.permission.BLUETOOTH_CONNECT");
            // 经典蓝牙权限需同时具备 BLUETOOTH 与 BLUETOOTH_ADMIN
            boolean canClassic = hasClassicPermission && canAdmin;

            logPermissionState(hasClassicPermission, canAdmin, canLocation, canScan, canConnect);

            // Each source needs both the config decision for its id and its permission. For
            // example, on API 30 with BLUETOOTH and BLUETOOTH_ADMIN but no location, the bonded
            // and connected sources can run while both scans are off.
            boolean needBondedDevices = DataCollectionController.getInstance().shouldCollectWithAuth(2403, authCode)
                    && hasConnectPermission(canClassic, canConnect);
            boolean needConnectedDevices = DataCollectionController.getInstance().shouldCollectWithAuth(2404, authCode)
                    && hasConnectPermission(canClassic, canConnect);
            boolean needScanBle = DataCollectionController.getInstance().shouldCollectWithAuth(2401, authCode)
                    && canScanBle(canClassic, canLocation, canScan)
                    && hasBleFeature();
            boolean needScanClassic = DataCollectionController.getInstance().shouldCollectWithAuth(2402, authCode)
                    && canScanClassic(canClassic, canLocation, canScan);

            logSourceState("bonded", needBondedDevices, 2403);
            logSourceState("connected", needConnectedDevices, 2404);
            logSourceState("ble_scan", needScanBle, 2401);
            logSourceState("classic_scan", needScanClassic, 2402);

            // With no source enabled, the run fails instead of returning an empty BleInfo.
            if (!needBondedDevices && !needConnectedDevices && !needScanBle && !needScanClassic) {
                Logger.w("BluetoothUtils", "all bluetooth sources disabled by config or permission");
                if (callback != null) {
                    callback.onFailure("all bluetooth sources disabled");
                }
                return;
            }

            // Proxies are requested only when a device-list source is on, and before those lists
            // are loaded; resultProcessor holds this same profileManager.
            if (needBondedDevices || needConnectedDevices) {
                initProfiles(adapter);
            }

            // Cleared before any loading, so the reused singleton does not mix an earlier run's
            // devices into this one.
            resultProcessor.clear();

            if (needBondedDevices) {
                resultProcessor.loadBondedDevices(adapter);
            }

            // Without a BluetoothManager (below API 23), connected devices are skipped even when
            // the source is enabled.
            if (needConnectedDevices && bluetoothManager != null) {
                resultProcessor.loadConnectedDevices(bluetoothManager);
            }

            // Called even when both scan flags are false, for example when only bonded devices are
            // wanted. A false return fails the whole run, including devices already loaded above.
            boolean started = bleScanner.startScan(adapter, 30000L, needScanBle, needScanClassic);

            if (!started) {
                Logger.w("BluetoothUtils", "start scan failed");
                if (callback != null) {
                    callback.onFailure("start scan failed");
                }
                return;
            }

            // Waits up to the same 30000 ms given to startScan. On a false return the scan is
            // stopped explicitly, and whatever results arrived are still processed.
            if (!bleScanner.awaitScanDone(30000L)) {
                Logger.w("BluetoothUtils", "scan wait timeout");
                bleScanner.stopScan(adapter);
            }

            ConcurrentLinkedQueue<?> results = bleScanner.getScanResults();
            // The size is read before the loop, so the logged count can differ from the number
            // processed if the queue changes meanwhile.
            int size = results.size();
            for (Object o : results) {
                resultProcessor.onEvent(o);
            }
            Logger.i("BluetoothUtils", "processed " + size + " results, " + resultProcessor.describe());

            BleInfo bleInfo = resultProcessor.getBleInfo(adapter);
            if (callback != null) {
                callback.onSuccess(bleInfo);
            }
        } catch (Exception e) {
            // The exception message, which may be null, goes to onFailure; the finally block still
            // cleans up.
            Logger.w("BluetoothUtils", "scan task failed: " + e.getMessage());
            if (callback != null) {
                callback.onFailure(e.getMessage());
            }
        } finally {
            // cleanup runs before the flag is released, so a new run cannot start while proxies
            // are still being closed.
            cleanup();
            scanning.set(false);
        }
    }
}
