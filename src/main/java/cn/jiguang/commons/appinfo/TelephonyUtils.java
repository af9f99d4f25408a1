/*
 * Reads device, SIM and network details from the platform TelephonyManager, which is looked up
 * once and cached in a static field. Identifier and network-type reads go through
 * getManagerChecked, which requires the phone-state permission on API 23 and later and can refuse
 * API 29 and later outright. Cell lookups go through getManagerWithLocation, which requires the
 * location permission and reports stat codes when it refuses. Public methods return "", "Unknown",
 * null or a count instead of throwing, and log the reason. getSimInfo combines the collection
 * switches, the slot count and per-slot IMEI/IMSI into a JSON array.
 */
package cn.jiguang.commons.appinfo;

import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.jiguang.commons.collect.DataCollectionController;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.stats.StatsReporter;

public abstract class TelephonyUtils {
  /**
   * Set on the first successful lookup and reused afterwards. If the lookup fails or yields null,
   * the field stays null and the next call tries again.
   */
  private static TelephonyManager telephonyManager;

  public static TelephonyManager getTelephonyManager() {
    try {
      // A null context or a failing service lookup throws here; the exception is logged and null
      // is returned.
      if (telephonyManager == null) {
        telephonyManager =
            (TelephonyManager) ContextHolder.getContext().getSystemService("phone");
      }
      return telephonyManager;
    } catch (Exception e) {
      Logger.warn("TelephonyUtils", "tm:err:init:" + e.getMessage());
      return null;
    }
  }

  /**
   * The checks run in order: manager present, then the optional API 29+ refusal, then the runtime
   * permission. featureName only appears in the log text. Below API 23 no permission check runs.
   */
  private static TelephonyManager getManagerChecked(String
      featureName, boolean restrictOnQ) {
    TelephonyManager tm = getTelephonyManager();
    if (tm == null) {
      Logger.warn("TelephonyUtils", "tm:null");
      return null;
    }
    if (restrictOnQ && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      Logger.warn("TelephonyUtils", featureName + ":" + "restricted:api29+");
      return null;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils
      .hasPhoneStatePermission()) {
      Logger.warn("TelephonyUtils", "perm:denied:read_phone");
      return null;
    }
    return tm;
  }

  private static TelephonyManager getManagerWithLocation() {
    TelephonyManager tm = getTelephonyManager();
    if (tm == null) {
      Logger.warn("TelephonyUtils", "tm:null");
      // Unlike getManagerChecked, each refusal here also sends a stat code to StatsReporter, and
      // no API level is refused.
      StatsReporter.getInstance().report(Integer.valueOf(3020));
      return null;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils
      .hasLocationPermission()) {
      Logger.warn("TelephonyUtils", "perm:denied:location");
      StatsReporter.getInstance().report(Integer.valueOf(3018));
      return null;
    }
    return tm;
  }

  /**
   * Uses the per-slot getImei on API 26+, the per-slot getDeviceId on API 23–25, and below that
   * only slot 0 through getDeviceId. Because getManagerChecked is called with restrictOnQ true,
   * API 29+ returns "" without querying.
   */
  public static String getImei(int slot) {
    TelephonyManager tm = getManagerChecked("imei", true);
    if (tm == null) {
      return "";
    }
      String imei = "";
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          imei = tm.getImei(slot);
          if (TextUtils.isEmpty(imei)) {
            Logger.warn("TelephonyUtils", "imei:empty:slot"
              + slot + ":api26_getImei");
          } else {
            Logger.debug("TelephonyUtils", "imei:success:slot"
              + slot + ":api26_getImei");
          }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          imei = tm.getDeviceId(slot);
          if (TextUtils.isEmpty(imei)) {
            Logger.warn("TelephonyUtils", "imei:empty:slot"
              + slot + ":api23_getDeviceId_slot");
          } else {
            Logger.debug("TelephonyUtils", "imei:success:slot"
              + slot + ":api23_getDeviceId_slot");
          }
        } else {
          // Before API 23 only one slot is readable, so any slot other than 0 yields "" with a
          // warning.
          if (slot != 0) {
            Logger.warn("TelephonyUtils", "imei:unsupported:slot"
              + slot + ":api_legacy_single_slot_only");
          } else {
            imei = tm.getDeviceId();
            if (TextUtils.isEmpty(imei)) {
              Logger.warn("TelephonyUtils", "imei:empty:slot"
                + slot + ":api_legacy_getDeviceId");
            } else {
              Logger.debug("TelephonyUtils", "imei:success:slot"
                + slot + ":api_legacy_getDeviceId");
            }
          }
        }
      } catch (Exception e) {
        Logger.error("TelephonyUtils", "imei:err:slot" + slot + ":" + e
          .getMessage());
        return "";
      }
      // A null from the platform is turned into "", so callers only need to test for empty.
      return imei == null ? "" : imei;
  }

  /**
   * Slot 0 uses the public getSubscriberId on every level. Other slots need API 22+ and the
   * reflected int overload. Failures in the inner try are logged and fall through to the empty
   * check, so one failing read still returns "".
   */
  public static String getImsi(int slot) {
    TelephonyManager tm = getManagerChecked("imsi", true);
    if (tm == null) {
      return "";
    }
    String imsi = "";
      try {
        try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (slot == 0) {
              imsi = tm.getSubscriberId();
              if (TextUtils.isEmpty(imsi)) {
                Logger.warn("TelephonyUtils", "imsi:empty:slot"
                  + slot + ":api22_telephonyManager_getSubscriberId");
              } else {
                Logger.debug("TelephonyUtils", "imsi:success:slot"
                  + slot + ":api22_telephonyManager_getSubscriberId");
              }
            } else {
              // per-slot getter is not public API, so it is called by reflection
              Object ret = ReflectUtils.invokeMethod(tm,
                "getSubscriberId", new Object[] {
                slot }, new Class[] { int.class });
              // A non-String result, including null from a failed reflective call, is treated as
              // empty.
              imsi = ret instanceof String ? (String) ret : "";
              if (TextUtils.isEmpty(imsi)) {
                Logger.warn("TelephonyUtils", "imsi:empty:slot"
                  + slot + ":api22_telephonyManager_getSubscriberId_slot");
              } else {
                Logger.debug("TelephonyUtils", "imsi:success:slot"
                  + slot + ":api22_telephonyManager_getSubscriberId_slot");
              }
            }
          } else {
            if (slot != 0) {
              Logger.warn("TelephonyUtils", "imsi:unsupported:slot"
                + slot + ":api_legacy_single_slot_only");
            } else {
              imsi = tm.getSubscriberId();
              if (TextUtils.isEmpty(imsi)) {
                Logger.warn("TelephonyUtils", "imsi:empty:slot"
                  + slot + ":api_legacy_telephonyManager_getSubscriberId");
              } else {
                Logger.debug("TelephonyUtils", "imsi:success:slot"
                  + slot + ":api_legacy_telephonyManager_getSubscriberId");
              }
            }
          }
        } catch (SecurityException se) {
          Logger.warn("TelephonyUtils",
            "imsi:telephonyManager:security:err:slot"
            + slot + ":" + se.getMessage());
        } catch (Exception t) {
          Logger.warn("TelephonyUtils", "imsi:telephonyManager:err:slot"
            + slot + ":" + t.getMessage());
        }
        if (!TextUtils.isEmpty(imsi)) {
          // Only the length of the trimmed value is logged, not the IMSI itself.
          Logger.debug("TelephonyUtils", "imsi:final:success:slot"
            + slot + ":length:" + imsi.trim().length());
          return imsi;
        }
        Logger.warn("TelephonyUtils", "imsi:final:empty:slot"
          + slot);
        return "";
      } catch (Exception e) {
        Logger.error("TelephonyUtils", "imsi:err:slot" + slot + ":" + e
          .getMessage());
        return "";
      }
  }

  /**
   * Slot 0 is taken as the default; see getImei for the API-level paths.
   */
  public static String getDefaultImei() {
    return getImei(0);
  }

  public static String getDefaultImsi() {
    return getImsi(0);
  }

  /**
   * Only exactly 15 characters after trimming pass, the length of an IMEI.
   */
  public static boolean isValidImei(String imei) {
    return ! TextUtils.isEmpty(imei) && imei.trim().length() == 15;
  }

  /**
   * Unlike the identifier getters, this does no permission check. A null name is returned as "".
   */
  public static String getOperatorName() {
    try {
      TelephonyManager tm = getTelephonyManager();
      if (tm == null) {
        Logger.warn("TelephonyUtils", "tm:null");
        return "";
      }
      String operatorName = tm.getNetworkOperatorName();
      return operatorName == null ? "" : operatorName;
    } catch (Exception e) {
      Logger.warn("TelephonyUtils", "op:name:err:" + e.getMessage());
      return "";
    }
  }

  public static String getOperatorCode() {
    try {
      TelephonyManager tm = getTelephonyManager();
      if (tm == null) {
        Logger.warn("TelephonyUtils", "tm:null");
        return "";
      }
      String operator = tm.getNetworkOperator();
      return operator == null ? "" : operator;
    } catch (Exception e) {
      Logger.warn("TelephonyUtils", "op:err:" + e.getMessage());
      return "";
    }
  }

  public static String getRadioType() {
    try {
      TelephonyManager tm = getTelephonyManager();
      if (tm == null) {
        Logger.warn("TelephonyUtils", "tm:null");
        return "";
      }
      // The network type needs the phone-state permission from API 23 on, so without it "" is
      // returned before querying.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils
        .hasPhoneStatePermission()) {
        Logger.warn("TelephonyUtils", "perm:denied:read_phone");
        return "";
      }
      int typeId = tm.getNetworkType();
      Logger.debug("TelephonyUtils", "radio:type:" + typeId);
      return toRadioTypeName(typeId);
    } catch (SecurityException e) {
      Logger.warn("TelephonyUtils", "radio:err:security:" + e
        .getMessage());
      return "";
    } catch (Exception e) {
      Logger.warn("TelephonyUtils", "radio:err:" + e.getMessage());
      return "";
    }
  }

  /**
   * Maps the platform network type to a radio family name. TD_SCDMA is counted as WCDMA and IWLAN
   * as LTE. Type 0, NETWORK_TYPE_UNKNOWN, gives "UNKNOWN", and any unlisted value keeps its
   * number; for example 99 gives "UNKNOWN_99".
   */
  private static String toRadioTypeName(int typeId) {
    switch (typeId) {
      case TelephonyManager.NETWORK_TYPE_GPRS:
      case TelephonyManager.NETWORK_TYPE_EDGE:
      case TelephonyManager.NETWORK_TYPE_GSM:
        return "GSM";
      case TelephonyManager.NETWORK_TYPE_UMTS:
      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_HSPAP:
      case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
        return "WCDMA";
      case TelephonyManager.NETWORK_TYPE_LTE:
      case TelephonyManager.NETWORK_TYPE_IWLAN:
        return "LTE";
      case TelephonyManager.NETWORK_TYPE_CDMA:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_1xRTT:
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
      case TelephonyManager.NETWORK_TYPE_EHRPD:
        return "CDMA";
      case TelephonyManager.NETWORK_TYPE_NR:
        return "5G";
      case TelephonyManager.NETWORK_TYPE_IDEN:
        return "IDEN";
      default:
        break;
    }
    if (typeId == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
      return "UNKNOWN";
    } else {
      return "UNKNOWN_" + typeId;
    }
  }

  public static String getNetworkGeneration() {
    try {
      TelephonyManager tm = getTelephonyManager();
      if (tm == null) {
        Logger.warn("TelephonyUtils", "tm:null");
        return "Unknown";
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils
        .hasPhoneStatePermission()) {
        Logger.warn("TelephonyUtils", "perm:denied:read_phone");
        return "Unknown";
      }
      return toNetworkGeneration(tm.getNetworkType());
    } catch (SecurityException e) {
      Logger.warn("TelephonyUtils", "net:err:security:" + e.getMessage());
      return "Unknown";
    } catch (Exception e) {
      Logger.warn("TelephonyUtils", "net:err:" + e.getMessage());
      return "Unknown";
    }
  }

  /**
   * Groups differ from toRadioTypeName: the CDMA family, IDEN and TD_SCDMA all count as 3G here.
   * So NETWORK_TYPE_1xRTT gives "CDMA" there but "3G" here, and unlisted types give a plain
   * "Unknown" with no number.
   */
  private static String toNetworkGeneration(int typeId) {
    switch (typeId) {
      case TelephonyManager.NETWORK_TYPE_GPRS:
      case TelephonyManager.NETWORK_TYPE_EDGE:
      case TelephonyManager.NETWORK_TYPE_GSM:
        return "2G";
      case TelephonyManager.NETWORK_TYPE_UMTS:
      case TelephonyManager.NETWORK_TYPE_CDMA:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_1xRTT:
      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_IDEN:
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
      case TelephonyManager.NETWORK_TYPE_EHRPD:
      case TelephonyManager.NETWORK_TYPE_HSPAP:
      case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
        return "3G";
      case TelephonyManager.NETWORK_TYPE_LTE:
      case TelephonyManager.NETWORK_TYPE_IWLAN:
        return "4G";
      case TelephonyManager.NETWORK_TYPE_NR:
        return "5G";
      default:
        return "Unknown";
    }
  }

  public static List getCellInfo() {
    try {
      // Refusals for a missing manager or location permission are already reported inside
      // getManagerWithLocation, so this only returns null.
      TelephonyManager tm = getManagerWithLocation();
      if (tm == null) {
        return null;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        // The platform list can itself be null; it is returned unchanged, and a null list is
        // logged with a count of 0.
        List cells = tm.getAllCellInfo();
        Logger.debug("TelephonyUtils",
          "cell:count:" + (cells != null ?
            cells.size() : 0));
        return cells;
      } else {
        Logger.warn("TelephonyUtils", "cell:unavailable:api<17");
        StatsReporter.getInstance().report(Integer.valueOf(3021));
        return null;
      }
    } catch (SecurityException e) {
      Logger.warn("TelephonyUtils", "cell:err:security:" + e
        .getMessage());
      StatsReporter.getInstance().report(Integer.valueOf(3002));
      return null;
    } catch (Exception e) {
      Logger.warn("TelephonyUtils", "cell:err:" + e.getMessage());
      StatsReporter.getInstance().report(Integer.valueOf(3002));
      return null;
    }
  }

  public static List getNeighboringCells() {
    try {
      // From API 31 on, null is returned before any manager or permission check runs.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        return null;
      }
      TelephonyManager tm = getManagerChecked("ncell", false);
      if (tm == null) {
        return null;
      }
      // The method is looked up by name through reflection. A result that is not a List fails the
      // cast and falls into the catch below, which returns null.
      return (List) ReflectUtils.invokeMethod(tm, "getNeighboringCellInfo",
        null, null);
    } catch (SecurityException e) {
      Logger.warn("TelephonyUtils", "ncell:err:security:" + e
        .getMessage());
      return null;
    } catch (Exception e) {
      Logger.warn("TelephonyUtils", "ncell:err:" + e.getMessage());
      return null;
    }
  }

  /**
   * Returns 0 only when the manager is unavailable or refused, or when an unexpected exception
   * occurs. Otherwise it tries getPhoneCount, then getSimCount, and falls back to 1.
   */
  public static int getSimSlotCount() {
    try {
      // The empty feature name only affects logging. With restrictOnQ false this still requires
      // the phone-state permission on API 23+.
      TelephonyManager tm = getManagerChecked("", false);
      if (tm == null) {
        return 0;
      }
      int count = 0;
      try {
        Object ret = ReflectUtils.invokeMethod(tm, "getPhoneCount", null,
          null);
        // A non-Integer or null result leaves count at 0, so the next source is tried.
        count = ret instanceof Integer ? (Integer) ret : 0;
      } catch (Exception t) {
        Logger.warn("TelephonyUtils",
          "sim:slot:reflection:err:" + t.getMessage());
      }
      if (count > 0) {
        Logger.debug("TelephonyUtils", "sim:slot:reflection:" + count);
        return count;
      }
      try {
        Object ret = ReflectUtils.invokeMethod(tm, "getSimCount", null,
          null);
        count = ret instanceof Integer ? (Integer) ret : 0;
      } catch (Exception t) {
        Logger.warn("TelephonyUtils", "sim:slot:simcount:err:"
          + t.getMessage());
      }
      if (count > 0) {
        Logger.debug("TelephonyUtils", "sim:slot:simcount:" + count);
        return count;
      }
      Logger.debug("TelephonyUtils", "sim:slot:default:1");
      return 1;
    } catch (Exception e) {
      Logger.warn("TelephonyUtils", "sim:slot:err:" + e.getMessage());
      return 0;
    }
  }

  public static JSONArray getSimInfo() {
    JSONArray slots = new JSONArray();
    try {
      // The two collection switches are checked first, so with both off no telephony call is made
      // at all.
      boolean collectImei = DataCollectionController.getInstance()
        .shouldCollect(2004);
      boolean collectImsi = DataCollectionController.getInstance()
        .shouldCollect(2005);
      if (! collectImei && ! collectImsi) {
        return slots;
      }
      int count = getSimSlotCount();
      if (count <= 0) {
        Logger.warn("TelephonyUtils", "sl count <= 0 ");
        return slots;
      }
      // A slot is appended only if at least one identifier is non-empty, so array positions need
      // not match slot numbers. For example, with 2 slots where only slot 1 yields an IMSI, the
      // array holds one entry. An identifier that is switched off is written as "".
      for (int i = 0; i < count; i++) {
        JSONObject slot = new JSONObject();
        String imei = collectImei ? getImei(i) : "";
        String imsi = collectImsi ? getImsi(i) : "";
        if (! TextUtils.isEmpty(imei) || ! TextUtils.isEmpty(imsi)) {
          slot.put("imei", imei);
          slot.put("imsi", imsi);
          slots.put(slot);
        }
      }
    } catch (Exception e) {
      // JSONException from put and other failures stop the loop; slots collected before the
      // failure are still returned.
      Logger.warn("TelephonyUtils", "siminfo:err:" + e.getMessage());
    }
    return slots;
  }
}
