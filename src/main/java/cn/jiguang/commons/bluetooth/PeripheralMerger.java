/*
 * Folds a newer sighting of the same device into the stored Peripheral field by field, keeping
 * stored values wherever the update holds its unset marker.
 */
package cn.jiguang.commons.bluetooth;

import android.text.TextUtils;

import cn.jiguang.commons.bean.Peripheral;

/**
 * Merges a later sighting of an address into the record of the first one.
 */
public abstract class PeripheralMerger {

    /**
     * Copies into existing what the update carries; unset fields of the update leave existing as
     * it is.
     */
    public static void merge(Peripheral existing, Peripheral update) {
        if (existing == null || update == null) {
            return;
        }
        // RSSI is always overwritten so the record reflects the latest sighting.
        existing.setRssi(update.getRssi());
        if (!TextUtils.isEmpty(update.getName())) {
            existing.setName(update.getName());
        }
        // Unset markers checked from here on: Integer.MIN_VALUE for tx power, negative numbers for
        // legacy, interval and data status, empty text, 0 for appearance and null for beacon data.
        // Example: an update with name "" keeps the stored name.
        if (update.getTxPower() != Integer.MIN_VALUE) {
            existing.setTxPower(update.getTxPower());
        }
        if (update.getLegacy() >= 0) {
            existing.setLegacy(update.getLegacy());
        }
        if (update.getPaInterval() >= 0) {
            existing.setPaInterval(update.getPaInterval());
        }
        if (update.getDataStatus() >= 0) {
            existing.setDataStatus(update.getDataStatus());
        }
        if (!TextUtils.isEmpty(update.getAdvSid())) {
            existing.setAdvSid(update.getAdvSid());
        }
        if (!TextUtils.isEmpty(update.getManufacturerData())) {
            existing.setManufacturerData(update.getManufacturerData());
        }
        if (update.getGapAppearance() != 0) {
            existing.setGapAppearance(update.getGapAppearance());
        }
        if (update.getEddystoneData() != null) {
            existing.setEddystoneData(update.getEddystoneData());
        }
        if (update.getIBeaconData() != null) {
            existing.setIBeaconData(update.getIBeaconData());
        }
    }
}
