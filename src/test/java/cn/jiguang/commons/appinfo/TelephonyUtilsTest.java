/*
 * Checks TelephonyUtils and CellInfoParser against the shadow TelephonyManager: operator and radio
 * names, SIM slot count, device and subscriber identifiers, cell lists, and parsing of each radio
 * into a CellRecord. Permissions are granted partway through tests to show what each getter
 * returns before and after. SDK_INT and user switches changed inside a test are restored in
 * finally. Status codes are checked through the log lines that StatsReporter writes.
 */
package cn.jiguang.commons.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.TelephonyManager;

import cn.jiguang.commons.collect.SDKStateManager;
import cn.jiguang.commons.config.UserSwitchManager;
import cn.jiguang.commons.model.CellRecord;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TelephonyUtilsTest {
    private Application app;
    private TelephonyManager tm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        SDKStateManager.getInstance().setAuthorized(true);
        // Shadow settings go on this instance, the one TelephonyUtils hands back.
        tm = TelephonyUtils.getTelephonyManager(); // cached for the JVM, as in the app
    }

    /**
     * StatsReporter.report(Integer) logs "code:" plus the number under the StatsReporter tag, so a
     * matching ShadowLog message shows that the code was reported.
     */
    private static boolean reported(int code) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatsReporter")) {
            if (("code:" + code).equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void operatorAndNetworkTypeNames() {
        shadowOf(tm).setNetworkOperatorName("Carrier");
        shadowOf(tm).setNetworkOperator("46000");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("Carrier", TelephonyUtils.getOperatorName());
        assertEquals("46000", TelephonyUtils.getOperatorCode());
        // Without READ_PHONE_STATE the radio type is empty and the generation is Unknown, even
        // though the network type is LTE. The slot count reads 0 before setPhoneCount.
        assertEquals("", TelephonyUtils.getRadioType()); // no phone-state permission
        assertEquals("Unknown", TelephonyUtils.getNetworkGeneration());
        assertEquals(0, TelephonyUtils.getSimSlotCount());

        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        assertEquals("LTE", TelephonyUtils.getRadioType());
        // With the permission, LTE maps to 4G and IDEN to 3G, and an unmapped type 19 is named
        // UNKNOWN_ followed by the number.
        assertEquals("4G", TelephonyUtils.getNetworkGeneration());
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_IDEN);
        assertEquals("IDEN", TelephonyUtils.getRadioType());
        assertEquals("3G", TelephonyUtils.getNetworkGeneration());
        shadowOf(tm).setNetworkType(19);
        assertEquals("UNKNOWN_19", TelephonyUtils.getRadioType());
        shadowOf(tm).setPhoneCount(2);
        assertEquals(2, TelephonyUtils.getSimSlotCount());
        assertNull(TelephonyUtils.getNeighboringCells()); // API 31+
    }

    @Test
    public void identifiersAreRestrictedFromApi29AndGatedPerId() throws Exception {
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        shadowOf(tm).setImei(0, "860000000000017");
        shadowOf(tm).setSubscriberId("460001234567890");
        // At the default SDK, which these asserts show is 29 or above, the IMEI, IMSI and SIM list
        // come back empty even with the permission.
        assertEquals("", TelephonyUtils.getDefaultImei());
        assertEquals("", TelephonyUtils.getDefaultImsi());
        assertEquals(0, TelephonyUtils.getSimInfo().length());

        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // At level 28 the shadow IMEI of slot 0 is returned and passes isValidImei.
            assertEquals("860000000000017", TelephonyUtils.getImei(0));
            assertTrue(TelephonyUtils.isValidImei(TelephonyUtils.getImei(0)));
            assertEquals("460001234567890", TelephonyUtils.getDefaultImsi());
            // With 2005 off, the slot still carries its IMEI but an empty IMSI. Turning off 2004
            // as well empties the whole list.
            UserSwitchManager.getInstance().setEnabled(2005, false);
            JSONArray slots = TelephonyUtils.getSimInfo();
            assertEquals(1, slots.length());
            assertEquals("860000000000017", slots.getJSONObject(0).getString("imei"));
            assertEquals("", slots.getJSONObject(0).getString("imsi"));
            UserSwitchManager.getInstance().setEnabled(2004, false);
            assertEquals(0, TelephonyUtils.getSimInfo().length());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            // Both switches go back on so the shared singleton does not carry them into other
            // tests.
            UserSwitchManager.getInstance().setEnabled(2004, true);
            UserSwitchManager.getInstance().setEnabled(2005, true);
        }
    }

    @Test
    public void cellInfoNeedsLocationPermission() {
        CellInfo gsm = CellInfoGsmBuilder.newBuilder().setCellIdentity(
                CellIdentityGsmBuilder.newBuilder().setMcc("460").setMnc("1").setLac(4100).setCid(20001).build())
                .build();
        shadowOf(tm).setAllCellInfo(Collections.singletonList(gsm));
        // Without location permission getCellInfo returns null and reports code 3018;
        // ACCESS_FINE_LOCATION then yields the one GSM cell.
        assertNull(TelephonyUtils.getCellInfo());
        assertTrue(reported(3018));
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        List cells = TelephonyUtils.getCellInfo();
        assertEquals(1, cells.size());
    }

    @Test
    public void cellsOfEachRadioBecomeRecords() {
        // For GSM the radio type is gsm and the generation 2G, and the cid and lac are copied. The
        // plmn joins mcc 460 with mnc 0 padded to 00, and the operator name is trimmed.
        CellRecord gsm = CellInfoParser.parseCellInfo(CellInfoGsmBuilder.newBuilder()
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("460").setMnc("0")
                        .setLac(4100).setCid(20001).setOperatorAlphaLong(" Mobile ").build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-85).build())
                .build());
        assertEquals("gsm", gsm.radioType);
        assertEquals("2G", gsm.generation);
        assertEquals(20001L, gsm.cellId);
        assertEquals(4100, gsm.lac);
        assertEquals("46000", gsm.plmn);
        assertEquals("Mobile", gsm.operatorName);

        CellRecord lte = CellInfoParser.parseCellInfo(CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260")
                        .setTac(0xffff).setCi(268435455).build()).build());
        assertEquals("lte", lte.radioType);
        // The three-digit mnc 260 is kept whole, giving plmn 310260.
        assertEquals("310260", lte.plmn);
        assertEquals(0, lte.lac); // 65535 is no TAC
        assertEquals(0L, lte.cellId); // the 28-bit all-ones value is no cell id

        CellRecord wcdma = CellInfoParser.parseCellInfo(CellInfoWcdmaBuilder.newBuilder()
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("234").setMnc("05")
                        .setLac(7).setCid(9).build()).build());
        assertEquals("3G", wcdma.generation);
        // WCDMA keeps the leading zero of mnc 05.
        assertEquals("23405", wcdma.plmn);

        CellRecord nr = CellInfoParser.parseCellInfo(CellInfoNrBuilder.newBuilder()
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("460").setMnc("11")
                        .setTac(70000).setNci(68719476734L).build()).build());
        assertEquals("5G", nr.generation);
        // An NCI of 68719476734 only fits because cellId is a long.
        assertEquals(68719476734L, nr.cellId);
        assertEquals(70000, nr.lac); // NR TACs have 24 bits
        assertEquals("46011", nr.plmn);

        CellInfoCdma cdmaInfo = new CellInfoCdma();
        // For CDMA the first constructor argument becomes lac and the third becomes cellId; there
        // is no mcc or mnc, so plmn is empty.
        cdmaInfo.setCellIdentity(new CellIdentityCdma(12, 13, 14, 0, 0, "Cdma", "C"));
        CellRecord cdma = CellInfoParser.parseCellInfo(cdmaInfo);
        assertEquals("cdma2000", cdma.radioType);
        assertEquals(14L, cdma.cellId);
        assertEquals(12, cdma.lac);
        assertEquals("", cdma.plmn);

        // nothing valid: dropped
        assertNull(CellInfoParser.parseCellInfo(CellInfoGsmBuilder.newBuilder().build()));
        // Null input also yields no record.
        assertNull(CellInfoParser.parseCellInfo(null));
    }
}
