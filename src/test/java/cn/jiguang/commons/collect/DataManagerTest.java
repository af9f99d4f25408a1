/*
 * Robolectric tests of DataManager with its real caches, configs and collectors. Build values are
 * served first by a new collect, then from memory, then from preferences. Collects are refused by
 * missing consent, an unregistered id, the filter or auxiliary mode. Typed getters convert values
 * or fall back, installed apps are read through the shadow package manager, and processes are read
 * from /proc. setUp installs the context and grants consent before every test.
 */
package cn.jiguang.commons.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;

import cn.jiguang.commons.appinfo.ContextHolder;
import cn.jiguang.commons.appinfo.PrefsStore;
import cn.jiguang.commons.bean.ProcFile;
import cn.jiguang.commons.cache.CacheManager;
import cn.jiguang.commons.config.ConfigManager;
import cn.jiguang.commons.config.UserSwitchManager;
import cn.jiguang.commons.model.CacheEntry;
import cn.jiguang.commons.model.CollectConfig;
import cn.jiguang.commons.model.CollectItem;
import cn.jiguang.commons.model.ProcessRecord;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DataManager as the app calls it: strategy, caches and collectors joined as the library joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        SDKStateManager.getInstance().setAuthorized(true);
    }

    private static CollectConfig onceOnly(int id) {
        // A frequency of -1 allows one collect only; the TTL is -1 and the background mode is 1.
        return new CollectConfig(id, -1, 0, 0L, 1, 0L, 0L, -1L);
    }

    @Test
    public void buildValuesAreCollectedThenServedFromMemoryThenPrefs() {
        ConfigManager.getInstance().setConfig(onceOnly(1013));
        DataManager dm = DataManager.getInstance();
        // The first call collects Build.MODEL for 1013.
        assertEquals(Build.MODEL, dm.getString(1013));
        // once-only: a second collect is refused, so these reads come from the caches
        assertEquals(Build.MODEL, dm.getString(1013));
        // The full prefs form puts the data last, after the '|' that follows the times.
        assertTrue(PrefsStore.getInstance().getString("1013", "").endsWith("|" + Build.MODEL));

        // Zeroing the shared memory entry's TTL makes it expired. The once-only config still
        // refuses a collect, so this read can only come from prefs.
        CacheManager.getInstance().getMemoryEntry(1013).expireTime = 0; // memory entry gone
        assertEquals(Build.MODEL, dm.getString(1013));

        // Ids 1011 and 1015 map to the manufacturer and the product, and getData returns the same
        // text as getString.
        assertEquals(Build.MANUFACTURER, dm.getString(1011));
        assertEquals(Build.PRODUCT, dm.getData(1015));
    }

    @Test
    public void expiredPrefsEntryIsDroppedAndCollectedAgain() {
        // The first read fills memory. The memory TTL is then zeroed and an expired prefs entry
        // ("old", 1 + 1000 ms) is written, so neither cache level is valid and the next read
        // collects again and rewrites prefs.
        assertEquals(Build.PRODUCT, DataManager.getInstance().getString(1015));
        CacheManager.getInstance().getMemoryEntry(1015).expireTime = 0;
        PrefsStore.getInstance().putString("1015", new CacheEntry("old", 1000L, 1L).toFullString());
        assertEquals(Build.PRODUCT, DataManager.getInstance().getString(1015));
        CacheEntry stored = CacheEntry.parse(PrefsStore.getInstance().getString("1015", null));
        assertEquals(Build.PRODUCT, stored.getData());
        assertEquals(259200000L, stored.expireTime); // the default TTL of three days
    }

    @Test
    public void gatesRefuseWithoutConsentUnregisteredFilteredOrAuxiliary() {
        SDKStateManager.getInstance().setAuthorized(false);
        // Without consent getDataWithCmd returns null even when its flag is true.
        assertNull(DataManager.getInstance().getDataWithCmd(1011, true));
        SDKStateManager.getInstance().setAuthorized(true);

        // The unregistered id 4242 gives null, and the set-based getter leaves it out, so its
        // result is empty.
        assertNull(DataManager.getInstance().getData(4242));
        assertTrue(DataManager.getInstance().getDataForIds(new HashSet(List.of(4242))).isEmpty());

        // A filtered id is refused even with the flag, and the filter is cleared after so other
        // tests see 1011 collectable.
        CollectFilter.setFiltered(1011, true);
        assertNull(DataManager.getInstance().getDataWithCmd(1011, true));
        CollectFilter.setFiltered(1011, false);

        // Auxiliary mode refuses the plain getter, but getDataWithCmd with true still returns the
        // value.
        SDKStateManager.getInstance().setAuxiliary(true);
        assertNull(DataManager.getInstance().getData(1011));
        assertEquals(Build.MANUFACTURER, DataManager.getInstance().getDataWithCmd(1011, true));
        SDKStateManager.getInstance().setAuxiliary(false);
    }

    @Test
    public void typedEntriesConvertOrFallBack() {
        DataManager dm = DataManager.getInstance();
        assertEquals(7, dm.getInt(1013, false, 7)); // a model name is no number
        // A string entry gives null from getList and from getObject with a class it does not
        // match; with String.class the value comes back.
        assertNull(dm.getList(1011));
        assertNull(dm.getObject(Integer.class, 1011));
        assertEquals(Build.MANUFACTURER, dm.getObject(String.class, 1011));
        // The unregistered 4242 is dropped even though it maps to TRUE, leaving only 1015 in the
        // result.
        Map ids = new HashMap();
        ids.put(1015, null);
        ids.put(4242, Boolean.TRUE);
        Map result = dm.getDataForMap(ids);
        assertEquals(1, result.size());
        assertEquals(Build.PRODUCT, result.get(1015));
    }

    @Test
    public void installedAppsAreListedAndCachedByAppUtils() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        app.getApplicationInfo().targetSdkVersion = 35; // visibility filtering applies
        // The app's own package info gets this permission so the listing can include other
        // packages.
        declareQueryAllPackages();
        List apps = DataManager.getInstance().getList(1100);
        assertTrue(packageNames(apps).contains("com.example.other"));
        // Listing 1100 also writes a prefs entry, and it is still valid.
        assertTrue(CacheEntry.parse(PrefsStore.getInstance().getString("1100", null)).isValid());

        UserSwitchManager.getInstance().setEnabled(1100, false); // no new collect
        assertEquals(apps, DataManager.getInstance().getList(1100)); // from AppUtils' cache
        UserSwitchManager.getInstance().setEnabled(1100, true);
    }

    @Test
    public void runningProcessesAreReadFromProc() {
        // Each process record needs a positive timestamp, and one must hold this test process's
        // own /proc/self/cmdline text.
        List records = DataManager.getInstance().getList(1102);
        assertNotNull(records);
        String self = ProcFile.readFile("/proc/self/cmdline");
        boolean found = false;
        for (Object o : records) {
            ProcessRecord record = (ProcessRecord) o;
            assertTrue(record.timestamp > 0);
            found |= self.equals(record.content);
        }
        assertTrue(found);
    }

    private void declareQueryAllPackages() {
        // This edits the shadow's stored package info for the test app itself.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .requestedPermissions = new String[] {"android.permission.QUERY_ALL_PACKAGES"};
    }

    /**
     * The apps list is raw, so each item is cast to CollectItem to collect its packageName.
     */
    private static HashSet packageNames(List apps) {
        HashSet names = new HashSet();
        for (Object o : apps) {
            names.add(((CollectItem) o).packageName);
        }
        return names;
    }
}
