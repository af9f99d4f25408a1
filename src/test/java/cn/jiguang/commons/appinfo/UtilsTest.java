package cn.jiguang.commons.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import cn.jiguang.commons.bean.ProcFile;
import cn.jiguang.commons.bean.Stat;
import cn.jiguang.commons.bean.Status;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Digests, the cache map helpers and the /proc beans.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void digestsInHexWithAndWithoutSeparators() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CertDigestUtils.md5Hex("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CertDigestUtils.sha1Hex("abc".getBytes()));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                CertDigestUtils.sha256Hex("abc".getBytes()));
        assertEquals("0A:FF", CertDigestUtils.toHexString(new byte[] {10, -1}, ':'));
        assertEquals("", CertDigestUtils.md5Hex((String) null));
    }

    @Test
    public void mapHelpersLoadOnceDefaultAndEvict() {
        ConcurrentHashMap map = new ConcurrentHashMap();
        assertEquals("v", MapCompatUtils.getOrLoad(map, "k", () -> "v"));
        assertEquals("v", MapCompatUtils.getOrLoad(map, "k", () -> "other"));
        assertNull(MapCompatUtils.getOrLoad(map, "fail", () -> {
            throw new IllegalStateException();
        }));
        assertEquals("d", MapCompatUtils.getOrDefault(new HashMap(), "x", "d"));
        for (int i = 0; i < 200; i++) {
            map.put(i, i);
        }
        assertEquals(50, MapCompatUtils.evictFraction(map, 100, 0.25));
        assertEquals(0, MapCompatUtils.evictFraction(map, 1000, 0.25));
    }

    @Test
    public void procBeansReadThisProcessAndSurviveAParcel() {
        Stat stat = Stat.forPid((int) ProcessHandle.current().pid());
        assertTrue(stat.getStartTime() > 0);
        assertTrue("RSD".indexOf(stat.getState()) >= 0);
        Status status = Status.forPid((int) ProcessHandle.current().pid());
        assertTrue(status.getUid() >= 0);
        assertEquals(stat.getComm(), status.getValue("Name"));
        int spaced = 0;
        for (File task : new File("/proc/self/task").listFiles()) { // "VM Thread" and the like
            String name;
            Stat thread;
            try {
                name = ProcFile.readFile(task.getPath() + "/comm");
                thread = Stat.forPid(Integer.parseInt(task.getName()));
            } catch (Exception ended) {
                continue; // the thread ended after the listing
            }
            if (name.contains(" ")) {
                assertEquals(name, thread.getComm());
                assertTrue(thread.getStartTime() >= stat.getStartTime());
                spaced++;
            }
        }
        assertTrue(spaced > 0);

        Parcel parcel = Parcel.obtain();
        stat.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Stat copy = Stat.CREATOR.createFromParcel(parcel);
        assertEquals(stat.getComm(), copy.getComm());
        assertEquals(stat.getStartTime(), copy.getStartTime());
        parcel.setDataPosition(0);
        status.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(status.getUid(), Status.CREATOR.createFromParcel(parcel).getUid());
        String[] fifo = new String[52]; // a SCHED_FIFO thread with priority 50 on CPU 3
        Arrays.fill(fifo, "0");
        fifo[0] = "42";
        fifo[1] = "(irq/9-acpi)";
        fifo[38] = "3";
        fifo[39] = "50";
        fifo[40] = "1";
        parcel.setDataPosition(0);
        parcel.writeString("/proc/42/stat");
        parcel.writeString(String.join(" ", fifo));
        parcel.writeStringArray(fifo);
        parcel.setDataPosition(0);
        Stat rt = Stat.CREATOR.createFromParcel(parcel);
        assertEquals(3, rt.getProcessor());
        assertEquals(50, rt.getRtPriority());
        parcel.recycle();
    }
}
