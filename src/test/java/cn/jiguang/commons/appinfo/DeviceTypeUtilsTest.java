/*
 * Checks how DeviceTypeUtils.detectDeviceType classifies the Robolectric device from system
 * features, screen qualifiers, UI mode and system properties. It reads the JSON result code, the
 * resultDesc code and the evidences object. Features are set on the shadow PackageManager before
 * each call, and repeated calls within one test see each change.
 */
package cn.jiguang.commons.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import cn.jiguang.commons.collect.SDKStateManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DeviceTypeUtilsTest {
    private Application app;

    /**
     * ContextHolder gets the application and SDKStateManager is marked authorized again for every
     * test, before any detection runs.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        SDKStateManager.getInstance().setAuthorized(true);
    }

    /**
     * Adds or removes one system feature on the shadow PackageManager; later detectDeviceType
     * calls in the same test see the change.
     */
    private void feature(String name, boolean on) {
        shadowOf(app.getPackageManager()).setSystemFeature(name, on);
    }

    @Test
    public void phoneWithTelephonyAndASmallScreen() throws Exception {
        feature(PackageManager.FEATURE_TELEPHONY, true);
        feature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE, true); // VR-ready, not a headset
        JSONObject result = DeviceTypeUtils.detectDeviceType();
        assertEquals(0, result.getInt("result"));
        assertEquals(8, result.getInt("resultDesc"));
        JSONObject sf = result.getJSONObject("evidences").getJSONObject("sf");
        assertTrue(sf.getBoolean("tel"));
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void tabletWithoutTelephonyAndALargeScreen() throws Exception {
        feature(PackageManager.FEATURE_TELEPHONY, false);
        feature(PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT, true); // no sign of a foldable
        JSONObject result = DeviceTypeUtils.detectDeviceType();
        assertEquals(1, result.getInt("result"));
        assertEquals(9, result.getInt("resultDesc"));
        assertEquals(720, result.getJSONObject("evidences").getJSONObject("scr").getInt("sw_dp"));
    }

    @Test
    public void watchVrTvAndEmbeddedFeaturesOutrankTheScreen() throws Exception {
        feature(PackageManager.FEATURE_TELEPHONY, true);
        feature(PackageManager.FEATURE_EMBEDDED, true);
        JSONObject embedded = DeviceTypeUtils.detectDeviceType();
        assertEquals(9, embedded.getInt("result"));
        assertEquals(5, embedded.getInt("resultDesc"));
        feature(PackageManager.FEATURE_TELEVISION, true);
        assertEquals(4, DeviceTypeUtils.detectDeviceType().getInt("result"));
        feature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE, true);
        feature(PackageManager.FEATURE_VR_HEADTRACKING, true);
        assertEquals(7, DeviceTypeUtils.detectDeviceType().getInt("result"));
        feature(PackageManager.FEATURE_WATCH, true);
        JSONObject result = DeviceTypeUtils.detectDeviceType();
        assertEquals(2, result.getInt("result"));
        assertEquals(1, result.getInt("resultDesc"));
    }

    @Test
    @Config(qualifiers = "appliance")
    public void applianceUiMode() throws Exception {
        JSONObject result = DeviceTypeUtils.detectDeviceType();
        assertEquals(5, result.getInt("result"));
        assertEquals(6, result.getInt("resultDesc"));
    }

    @Test
    public void foldableFromSystemProperties() throws Exception {
        feature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowSystemProperties.override("sys.foldphone.status", "1");
        ShadowSystemProperties.override("ro.boot.foldable_state", "x");
        JSONObject result = DeviceTypeUtils.detectDeviceType();
        assertEquals(0, result.getInt("result"));
        assertEquals(7, result.getInt("resultDesc"));
        JSONObject fold = result.getJSONObject("evidences").getJSONObject("fold");
        assertEquals("prop_1", fold.getString("m")); // the first match names the method
        assertEquals("x", fold.getJSONObject("fp").getString("ro.boot.foldable_state"));
    }
}
