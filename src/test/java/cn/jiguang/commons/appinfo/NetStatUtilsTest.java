/*
 * Checks NetStatUtils.buildStatsMap, which maps a package name to its AppUsageInfo. The map is
 * empty at the default Robolectric SDK level, which these asserts show is 24 or above. At level 23
 * it is built from running processes matched against installed packages.
 */
package cn.jiguang.commons.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;

import cn.jiguang.commons.collect.SDKStateManager;
import cn.jiguang.commons.model.AppUsageInfo;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetStatUtilsTest {

    @Test
    public void statsAreEmptyFromApi24AndBuiltFromRunningProcessesBelow() {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        SDKStateManager.getInstance().setAuthorized(true);
        PackageInfo java = new PackageInfo();
        // Matching goes by package name, so installing a package called java lets the test JVM's
        // own running process count as that package.
        java.packageName = "java"; // the test JVM's own command line names it
        shadowOf(app.getPackageManager()).installPackage(java);
        assertTrue(NetStatUtils.buildStatsMap().isEmpty());

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is rewritten by reflection because the branch taken depends on it; the finally
        // block restores it for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            HashMap stats = NetStatUtils.buildStatsMap();
            AppUsageInfo info = (AppUsageInfo) stats.get("java");
            assertNotNull(info);
            // The matched process gives state 4 and a positive time as the first list entries, and
            // the app's own package is left out of the map.
            assertEquals(Integer.valueOf(4), info.stateList.get(0));
            assertTrue((Long) info.timeList.get(0) > 0);
            assertFalse(stats.containsKey(app.getPackageName()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
