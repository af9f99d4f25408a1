/*
 * Finds an iBeacon frame either in a parsed ScanRecord through its Apple manufacturer data or in
 * raw advertisement bytes by walking length-type structures. Both paths end in parseFrame, which
 * leaves the peripheral untouched when the bytes do not match.
 */
package cn.jiguang.commons.bluetooth;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import cn.jiguang.commons.bean.IBeaconData;
import cn.jiguang.commons.bean.Peripheral;
import cn.jiguang.commons.log.Logger;

import java.util.Locale;

/**
 * Reads an iBeacon frame: company 0x004C, then 0x02 0x15, a 16-byte UUID, major, minor and the
 * measured power.
 */
public abstract class IBeaconParser {
    private static final int APPLE_ID = 0x004C;

    public static void parseIBeacon(ScanResult scanResult, Peripheral peripheral) {
        if (scanResult == null || peripheral == null) {
            return;
        }
        ScanRecord record = scanResult.getScanRecord();
        if (record == null) {
            return;
        }
        byte[] data = record.getManufacturerSpecificData(APPLE_ID);
        if (data != null) {
            parseFrame(data, 0, peripheral);
        }
    }

    /**
     * Walks raw advertisement structures for a manufacturer-specific (0xFF) Apple iBeacon record.
     */
    public static void parseIBeaconFromBytes(byte[] data, Peripheral peripheral) {
        if (data == null || peripheral == null) {
            return;
        }
        int i = 0;
        while (i < data.length - 1) {
            int len = data[i] & 0xFF;
            // len counts the type byte plus payload, so the structure ends at i + len; a zero
            // length or one running past the array stops the walk.
            if (len == 0 || i + len >= data.length) {
                break;
            }
            int type = data[i + 1] & 0xFF;
            // The company id is stored low byte first, so 0x004C appears as 0x4C then 0x00; the
            // frame starts four bytes in, after length, type and the two id bytes.
            if (type == 0xFF && len >= 4 && (data[i + 2] & 0xFF) == 0x4C && data[i + 3] == 0x00
                    && parseFrame(data, i + 4, peripheral)) {
                return;
            }
            // Skips the length byte and the len bytes it covers: len 0x1A at i = 3 moves to i =
            // 30.
            i += len + 1;
        }
    }

    /**
     * The frame after the company id; true when one was read into the peripheral.
     */
    private static boolean parseFrame(byte[] data, int offset, Peripheral peripheral) {
        // 23 bytes: two prefix bytes, 16 of UUID, 2 of major, 2 of minor and 1 of power; the check
        // is against what remains of the whole array.
        if (data.length - offset < 23 || data[offset] != 0x02 || data[offset + 1] != 0x15) {
            return false;
        }
        try {
            StringBuilder uuid = new StringBuilder();
            for (int k = 0; k < 16; k++) {
                if (k == 4 || k == 6 || k == 8 || k == 10) {
                    uuid.append('-');
                }
                uuid.append(String.format(Locale.ENGLISH, "%02x", data[offset + 2 + k] & 0xFF));
            }
            // Big-endian: bytes 0x01 0x02 give major 258.
            int major = ((data[offset + 18] & 0xFF) << 8) | (data[offset + 19] & 0xFF);
            int minor = ((data[offset + 20] & 0xFF) << 8) | (data[offset + 21] & 0xFF);
            // The power byte is signed in Java, so 0xC5 becomes -59.
            peripheral.setIBeaconData(new IBeaconData(uuid.toString(), major, minor, data[offset + 22]));
            return true;
        } catch (Exception e) {
            Logger.e("IBeaconParser", "parse ibeacon failed:" + e.getMessage());
            return false;
        }
    }
}
