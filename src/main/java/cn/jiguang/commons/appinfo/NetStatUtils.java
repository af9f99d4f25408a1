/*
 * Builds a per-package usage map from two lists held by DataManager: the items under command 1100
 * name packages, and for each one the newest matching record under command 1102 gives its
 * timestamp. buildRecordList turns those pairs into TrafficRecords, and buildStatsMap folds them
 * into one AppUsageInfo per package, keeping the newest record. On Android N and later, or when
 * either step yields nothing, the map comes back empty.
 */
package cn.jiguang.commons.appinfo;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import cn.jiguang.commons.collect.DataManager;
import cn.jiguang.commons.model.AppUsageInfo;
import cn.jiguang.commons.model.CollectItem;
import cn.jiguang.commons.model.ProcessRecord;
import cn.jiguang.commons.model.TrafficRecord;

public abstract class NetStatUtils {

    /**
     * Returns whatever has been gathered so far, possibly an empty map, because any Throwable is
     * swallowed. It never returns null.
     */
    public static HashMap buildStatsMap() {
        HashMap statsMap = new HashMap();
        try {
            List dataList = DataManager.getInstance().getListWithCmd(1100, false);
            if (dataList == null || dataList.isEmpty()) {
                return statsMap;
            }
            // The API check comes after the 1100 lookup, so on N and later the list is still
            // fetched but ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return statsMap;
            }
            List recordList = buildRecordList(dataList);
            if (recordList.isEmpty()) {
                return statsMap;
            }

            // Several records can share a package name; the map holds at most one AppUsageInfo per
            // package.
            Iterator it = recordList.iterator();
            while (it.hasNext()) {
                TrafficRecord r = (TrafficRecord) it.next();
                if (statsMap.containsKey(r.packageName)) {
                    AppUsageInfo existing = (AppUsageInfo) statsMap.get(r.packageName);
                    // A record replaces the stored entry only if its timestamp is strictly newer.
                    // For example, "com.a" at 100 and then "com.a" at 50 keeps 100, and two
                    // records with equal timestamps keep the first.
                    if (existing != null && !existing.timeList.isEmpty() &&
                        ((Long) existing.timeList.get(0)).longValue() >= r.timestamp) {
                        continue;
                    }
                }
                // A record whose byte counts and timestamp are all zero or below is dropped.
                // buildRecordList only emits records with a timestamp above 0, so its records
                // always pass this test.
                if (r.rxBytes > 0 || r.txBytes > 0 || r.timestamp > 0) {
                    AppUsageInfo info = new AppUsageInfo();
                    info.packageName = r.packageName;
                    // The traffic value stored is the sum of received and sent bytes, so the
                    // direction is not kept.
                    info.trafficList.add(Long.valueOf(r.rxBytes + r.txBytes));
                    info.timeList.add(Long.valueOf(r.timestamp));
                    // state 2 when traffic was recorded, 4 otherwise
                    if (r.rxBytes > 0 || r.txBytes > 0) {
                        info.stateList.add(Integer.valueOf(2));
                    } else {
                        info.stateList.add(Integer.valueOf(4));
                    }
                    statsMap.put(r.packageName, info);
                }
            }
            return statsMap;
        } catch (Throwable th) {
        }
        return statsMap;
    }

    /**
     * Returns the largest timestamp among records whose content contains packageName as a
     * substring, or 0 if none match. Substring matching lets "com.a" match content naming "com.ab".
     */
    private static long getLatestTimestamp(List dataList, String packageName) {
        long lastTimeStamp = 0;
        if (dataList == null || dataList.isEmpty()) {
            // Returning 0 makes buildRecordList drop the package, so a missing 1102 list removes
            // every package.
            return 0;
        }
        Iterator it = dataList.iterator();
        while (it.hasNext()) {
            ProcessRecord processRecord = (ProcessRecord) it.next();
            try {
                if (!TextUtils.isEmpty(processRecord.content) && processRecord.content.contains(packageName)) {
                    long timeStamp = processRecord.timestamp;
                    if (timeStamp > lastTimeStamp) {
                        lastTimeStamp = timeStamp;
                    }
                }
            } catch (Throwable th) {
            }
        }
        return lastTimeStamp;
    }

    /**
     * Produces a TrafficRecord only for items with a non-empty package name and a matching 1102
     * record; only the package name and timestamp are set here.
     */
    private static List buildRecordList(List dataList) {
        List rst = new ArrayList();
        // The 1102 list is fetched once and rescanned for every item, so the cost grows with the
        // item count times the list size.
        List activeList = DataManager.getInstance().getListWithCmd(1102, false);
        Iterator it = dataList.iterator();
        while (it.hasNext()) {
            CollectItem item = (CollectItem) it.next();
            if (item != null && !TextUtils.isEmpty(item.packageName)) {
                long timeStamp = getLatestTimestamp(activeList, item.packageName);
                if (timeStamp > 0) {
                    TrafficRecord record = new TrafficRecord();
                    record.packageName = item.packageName;
                    record.timestamp = timeStamp;
                    rst.add(record);
                }
            }
        }
        return rst;
    }
}
