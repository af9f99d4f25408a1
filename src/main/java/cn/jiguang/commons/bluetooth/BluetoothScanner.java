/*
 * Starts a BLE scan and/or classic discovery, gathers every sighting into a shared queue and
 * signals completion through a one-shot latch. The caller runs startScan, awaitScanDone, stopScan,
 * then reads getScanResults. The latch opens when the main-looper window ends, when every started
 * part has finished or failed, or when stopScan runs; the window only releases waiters, so
 * stopScan is what stops the LE scanner, cancels discovery and unregisters the receiver.
 */
package cn.jiguang.commons.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cn.jiguang.commons.appinfo.ContextHolder;
import cn.jiguang.commons.log.Logger;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs one BLE scan and/or classic discovery for a time window and queues what they find. The scan
 * is done when the window ends or every part asked for has finished.
 */
public class BluetoothScanner {
    /**
     * Holds both LE ScanResult and LegacyScanResult objects, filled from the callbacks and read by
     * the caller; startScan clears it.
     */
    private final ConcurrentLinkedQueue results = new ConcurrentLinkedQueue();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts with count 0 so awaitScanDone returns true at once before any scan; each startScan
     * swaps in a new latch of count 1, and every later countDown goes to whichever latch is
     * current at that moment.
     */
    private volatile CountDownLatch doneLatch = new CountDownLatch(0);
    private volatile boolean bleRunning;
    private volatile boolean classicRunning;
    private volatile BluetoothLeScanner leScanner;
    private volatile BroadcastReceiver discoveryReceiver;

    private final Runnable windowEnd = new Runnable() {
        @Override
        public void run() {
            Logger.i("BluetoothScanner", "scan window ended");
            doneLatch.countDown();
        }
    };

    private final ScanCallback leCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result != null) {
                results.add(result);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> batch) {
            if (batch != null) {
                for (ScanResult result : batch) {
                    onScanResult(0, result);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.w("BluetoothScanner", "ble scan failed:" + errorCode);
            // A failed LE scan counts as finished, so the latch opens if classic discovery is not
            // running either.
            bleRunning = false;
            checkDone();
        }
    };

    /**
     * True when the scan started, or when neither part is asked for (done at once).
     */
    public boolean startScan(BluetoothAdapter adapter, long windowMs, boolean ble, boolean classic) {
        results.clear();
        doneLatch = new CountDownLatch(1);
        bleRunning = false;
        classicRunning = false;
        if (!ble && !classic) {
            doneLatch.countDown();
            return true;
        }
        if (adapter == null) {
            return false;
        }
        try {
            if (ble) {
                leScanner = adapter.getBluetoothLeScanner();
                if (leScanner != null) {
                    bleRunning = true;
                    leScanner.startScan(leCallback);
                } else {
                    Logger.w("BluetoothScanner", "ble scanner is null");
                }
            }
            if (classic) {
                startDiscovery(adapter);
            }
        } catch (Exception e) {
            Logger.w("BluetoothScanner", "start scan failed:" + e.getMessage());
            // On a start error, stopScan undoes whatever part had already started and opens the
            // latch.
            stopScan(adapter);
            return false;
        }
        // Example: BLE asked but getBluetoothLeScanner returned null and classic not asked, so
        // nothing runs; the latch opens and false is returned without posting the window.
        if (!bleRunning && !classicRunning) {
            doneLatch.countDown();
            return false;
        }
        handler.postDelayed(windowEnd, windowMs);
        return true;
    }

    private void startDiscovery(BluetoothAdapter adapter) {
        Context context = ContextHolder.getContext();
        if (context == null) {
            return;
        }
        // The receiver is registered before startDiscovery so no found or finished broadcast sent
        // after discovery starts is missed.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    LegacyScanResult result = new LegacyScanResult();
                    result.device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // When the intent has no RSSI extra, rssi is Short.MIN_VALUE.
                    result.rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    result.deviceClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                    result.name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                    if (result.device != null) {
                        results.add(result);
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    classicRunning = false;
                    checkDone();
                }
            }
        };
        // From API 33 the export flag is passed explicitly; older versions use the overload
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        discoveryReceiver = receiver;
        // classicRunning follows startDiscovery's result; false leaves the part counted as not
        // running, which startScan's later check sees.
        classicRunning = adapter.startDiscovery();
        if (!classicRunning) {
            Logger.w("BluetoothScanner", "start discovery failed");
        }
    }

    private void checkDone() {
        // Opens the latch only when neither part is still running; with both started, the first to
        // finish leaves it closed.
        if (!bleRunning && !classicRunning) {
            doneLatch.countDown();
        }
    }

    public boolean awaitScanDone(long timeoutMs) {
        try {
            return doneLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void stopScan(BluetoothAdapter adapter) {
        handler.removeCallbacks(windowEnd);
        try {
            // Each handle is read and cleared before use so a second stopScan finds null and does
            // not stop the scanner or unregister the receiver again.
            BluetoothLeScanner scanner = leScanner;
            leScanner = null;
            if (scanner != null) {
                scanner.stopScan(leCallback);
            }
            BroadcastReceiver receiver = discoveryReceiver;
            discoveryReceiver = null;
            if (receiver != null) {
                ContextHolder.getContext().unregisterReceiver(receiver);
                if (adapter != null && adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }
            }
        } catch (Exception e) {
            Logger.w("BluetoothScanner", "stop scan failed:" + e.getMessage());
        }
        bleRunning = false;
        classicRunning = false;
        doneLatch.countDown();
    }

    public ConcurrentLinkedQueue getScanResults() {
        // Returns the live queue, not a copy; the next startScan empties it.
        return results;
    }
}
