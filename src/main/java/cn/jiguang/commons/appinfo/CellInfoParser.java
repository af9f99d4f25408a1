/*
 * Converts one android.telephony.CellInfo into a CellRecord, or returns null. parseCellInfo picks
 * a branch by the concrete CellInfo subtype and reads signal, cell id, area code, MCC/MNC and
 * operator name. Each value passes through the range checks above, which map unavailable or
 * out-of-range values to 0 or "". From API 28 MCC/MNC are read as strings through setMccMnc, and
 * older versions read ints through validMcc and validMnc; the PLMN string is then built from the
 * pair. Null input, API levels below 23, failures and records with no usable identifier all give
 * null.
 */
package cn.jiguang.commons.appinfo;

import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.text.TextUtils;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.model.CellRecord;

/**
 * Holds only static helpers; being abstract, it cannot be instantiated directly.
 */
public abstract class CellInfoParser {

    // ==================== 校验工具 ====================

    private static int validRssi(int v) {
        // Keeps dBm values from -140 to 0. For example, -85 stays -85, while -150, 5 and
        // Integer.MAX_VALUE all become 0.
        return (v == Integer.MAX_VALUE || v == Integer.MIN_VALUE
                || v < -140 || v > 0) ? 0 : v;
    }

    private static long validCellId(long v, boolean is5G) {
        // Negative values and the platform's unavailable markers give 0. A non-5G id must be below
        // 0x0FFFFFFF, so 268435454 is kept and 268435455 becomes 0, while a 5G id may reach
        // 68719476734. Integer.MAX_VALUE is rejected in both cases, even though it lies below the
        // 36-bit limit.
        if (v == -1 || v == Integer.MAX_VALUE
                || v == Long.MAX_VALUE || v == Integer.MIN_VALUE
                || v == Long.MIN_VALUE || v < 0) {
            return 0;
        }
        // 5G 小区标识上限为 36 位，其余制式为 28 位
        if (is5G) {
            if (v >= 0xFFFFFFFFFL) return 0;
        } else {
            if (v >= 0x0FFFFFFFL) return 0;
        }
        return v;
    }

    private static int validLac(int v) {
        // Keeps 0..65534; 65535 and above become 0. The same check is applied to LTE TACs and to
        // CDMA network ids; NR TACs have 24 bits and are checked where they are read.
        return (v == -1 || v == Integer.MAX_VALUE
                || v == Integer.MIN_VALUE || v < 0 || v >= 0xffff) ? 0 : v;
    }

    private static String trimToString(CharSequence operatorLong) {
        // A whitespace-only name also ends up as "" after trimming.
        return operatorLong == null
                || TextUtils.isEmpty(operatorLong.toString())
                ? "" : operatorLong.toString().trim();
    }

    private static int validMcc(int v) {
        // Accepts 1 to 999, so an MCC of 0 is treated as missing.
        return (v < 1 || v > 999 || v == Integer.MAX_VALUE
                || v == -1) ? 0 : v;
    }

    private static int validMnc(int v) {
        // Accepts 0 to 999; unlike the MCC, a value of 0 is kept.
        return (v < 0 || v > 999 || v == Integer.MAX_VALUE
                || v == -1) ? 0 : v;
    }

    private static String formatPlmn(int mcc, int mnc) {
        // A zero MCC, as set for CDMA, gives an empty PLMN.
        if (mcc <= 0 || mnc < 0) {
            return "";
        }
        // The MNC is padded to at least two digits: 460/0 gives "46000", 460/11 gives "46011",
        // 310/260 gives "310260" and 234/5 gives "23405".
        if (mcc == 460) {
            return mnc == 11 ? "46011" : String.format("%03d%02d", mcc, mnc);
        }
        // Because the MNC arrives as an int, a three-digit MNC with a leading zero such as "030"
        // is printed as two digits, "30".
        return new StringBuilder().append(String.format("%03d", mcc)).append(String.format("%02d", mnc)).toString();
    }

    private static void setMccMnc(CellRecord record, String mcc, String mnc) {
        // Strings are parsed without the range checks used on the int path. A null or empty string
        // gives 0, and if either string is not a number, both fields are reset to 0. For example,
        // "460" and "01" give 460 and 1, later formatted as "46001".
        try {
            if (!TextUtils.isEmpty(mcc)) {
                record.mcc = Integer.parseInt(mcc);
            } else {
                record.mcc = 0;
            }
            if (!TextUtils.isEmpty(mnc)) {
                record.mnc = Integer.parseInt(mnc);
            } else {
                record.mnc = 0;
            }
        } catch (NumberFormatException e) {
            record.mcc = 0;
            record.mnc = 0;
        }
    }

    // ==================== 核心解析方法 ====================
    public static CellRecord parseCellInfo(CellInfo cellInfo) {
        // Returns null before any record is built for null input or API levels below 23.
        if (cellInfo == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        CellRecord record = new CellRecord();

        try {
            if (cellInfo instanceof CellInfoGsm) {
                // ===== 2G GSM =====
                CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                CellSignalStrengthGsm strengthGsm = cellInfoGsm.getCellSignalStrength();
                CellIdentityGsm identityGsm = cellInfoGsm.getCellIdentity();

                record.rssi = validRssi(strengthGsm.getDbm());
                record.cellId = validCellId(identityGsm.getCid(), false);
                record.lac = validLac(identityGsm.getLac());

                // The string getters are used from API 28; below that, the int getters are used
                // and range-checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setMccMnc(record,
                            identityGsm.getMccString(),
                            identityGsm.getMncString());
                } else {
                    record.mcc = validMcc(identityGsm.getMcc());
                    record.mnc = validMnc(identityGsm.getMnc());
                }

                record.generation = "2G";
                record.radioType = "gsm";
                // Operator names are read only from API 28, so on older versions operatorName
                // keeps the value CellRecord starts with.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    record.operatorName = trimToString(identityGsm.getOperatorAlphaLong());
                }
                record.plmn = formatPlmn(record.mcc, record.mnc);

            } else if (cellInfo instanceof CellInfoLte) {
                // ===== 4G LTE =====
                CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                CellSignalStrengthLte strengthLte = cellInfoLte.getCellSignalStrength();
                CellIdentityLte identityLte = cellInfoLte.getCellIdentity();

                record.rssi = validRssi(strengthLte.getDbm());
                record.cellId = validCellId(identityLte.getCi(), false);
                record.lac = validLac(identityLte.getTac());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setMccMnc(record,
                            identityLte.getMccString(),
                            identityLte.getMncString());
                } else {
                    record.mcc = validMcc(identityLte.getMcc());
                    record.mnc = validMnc(identityLte.getMnc());
                }

                record.generation = "4G";
                record.radioType = "lte";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    record.operatorName = trimToString(identityLte.getOperatorAlphaLong());
                }
                record.plmn = formatPlmn(record.mcc, record.mnc);

            } else if (cellInfo instanceof CellInfoWcdma) {
                // ===== 3G WCDMA =====
                CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                CellSignalStrengthWcdma strengthWcdma = cellInfoWcdma.getCellSignalStrength();
                CellIdentityWcdma identityWcdma = cellInfoWcdma.getCellIdentity();

                record.rssi = validRssi(strengthWcdma.getDbm());
                record.cellId = validCellId(identityWcdma.getCid(), false);
                record.lac = validLac(identityWcdma.getLac());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setMccMnc(record,
                            identityWcdma.getMccString(),
                            identityWcdma.getMncString());
                } else {
                    record.mcc = validMcc(identityWcdma.getMcc());
                    record.mnc = validMnc(identityWcdma.getMnc());
                }

                record.generation = "3G";
                record.radioType = "wcdma";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    record.operatorName = trimToString(identityWcdma.getOperatorAlphaLong());
                }
                record.plmn = formatPlmn(record.mcc, record.mnc);

            } else if (cellInfo instanceof CellInfoCdma) {
                // ===== 3G CDMA (CDMA2000) =====
                CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
                CellSignalStrengthCdma strengthCdma = cellInfoCdma.getCellSignalStrength();
                CellIdentityCdma identityCdma = cellInfoCdma.getCellIdentity();

                record.rssi = validRssi(strengthCdma.getDbm());
                // The base station id is stored as cellId and the network id as lac, checked like
                // a LAC. MCC and MNC are fixed at 0 and the PLMN is left empty.
                record.cellId = validCellId(identityCdma.getBasestationId(), false);
                record.lac = validLac(identityCdma.getNetworkId());
                record.mcc = 0;
                record.mnc = 0;

                record.generation = "3G";
                record.radioType = "cdma2000";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    record.operatorName = trimToString(identityCdma.getOperatorAlphaLong());
                }
                record.plmn = "";

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && cellInfo instanceof CellInfoNr) {
                // ===== 5G NR (Android 10+) =====
                CellInfoNr cellInfoNr = (CellInfoNr) cellInfo;
                // This branch and the TD-SCDMA branch need API 29. On older versions, or for any
                // other subtype, no branch matches and the record keeps its initial fields.
                CellSignalStrength strengthNr = cellInfoNr.getCellSignalStrength();
                // CellInfoNr returns the generic CellIdentity type here, hence the cast.
                CellIdentityNr identityNr =
                        (CellIdentityNr) cellInfoNr.getCellIdentity();

                record.rssi = validRssi(strengthNr.getDbm());
                // Passed with is5G true, so ids up to the 36-bit limit survive.
                record.cellId = validCellId(identityNr.getNci(), true);
                int tac = identityNr.getTac(); // 24 bits: 0..16777214, the all-ones value is no TAC
                record.lac = (tac < 0 || tac >= 0xffffff) ? 0 : tac;
                // Only the string getters are used, since this branch already requires API 29.
                setMccMnc(record,
                        identityNr.getMccString(),
                        identityNr.getMncString());

                record.generation = "5G";
                record.radioType = "nr";
                record.operatorName = trimToString(identityNr.getOperatorAlphaLong());
                record.plmn = formatPlmn(record.mcc, record.mnc);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && cellInfo instanceof CellInfoTdscdma) {
                // ===== 3G TD-SCDMA (Android 10+) =====
                CellInfoTdscdma cellInfoTdscdma = (CellInfoTdscdma) cellInfo;
                CellSignalStrength strengthTdscdma = cellInfoTdscdma.getCellSignalStrength();
                CellIdentityTdscdma identityTdscdma =
                        cellInfoTdscdma.getCellIdentity();

                record.rssi = validRssi(strengthTdscdma.getDbm());
                record.cellId = validCellId(identityTdscdma.getCid(), false);
                record.lac = validLac(identityTdscdma.getLac());
                setMccMnc(record,
                        identityTdscdma.getMccString(),
                        identityTdscdma.getMncString());

                record.generation = "3G";
                record.radioType = "tdscdma";
                record.operatorName = trimToString(identityTdscdma.getOperatorAlphaLong());
                record.plmn = formatPlmn(record.mcc, record.mnc);
            }

            // Only a record that no branch filled in can still have a null PLMN here.
            if (record.plmn == null) {
                record.plmn = "";
            }

        } catch (Exception e) {
            // Any exception while reading drops the whole cell instead of returning a half-filled
            // record.
            Logger.e("CellUtils", "Process cell info failed: " + e.getMessage());
            return null;
        }

        // Rebuilds an empty PLMN from mcc and mnc; for CDMA, or any zero MCC, formatPlmn returns
        // "" again.
        if (TextUtils.isEmpty(record.plmn)) {
            record.plmn = formatPlmn(record.mcc, record.mnc);
        }

        // Only a record with all four identifiers at 0 is rejected. For example, a CDMA cell with
        // base station id 12345 is kept even though its MCC and MNC are 0.
        if (record.mcc == 0 && record.mnc == 0
                && record.lac == 0 && record.cellId == 0) {
            Logger.w("CellUtils", "Invalid MCC/MNC: " + record.toString());
            return null;
        }

        Logger.i("CellUtils", "processSelectedCell: " + record.toString());
        return record;
    }
}
