/*
 * Classifies the running Android device into one of the numeric types listed in the class comment
 * and returns the verdict as JSON. detectDeviceType runs six collectors in a fixed order: system
 * features, foldable signals, build strings, storage mount properties, screen metrics and UI mode.
 * Each collector returns its own JSONObject of raw evidence, and most of them also return a
 * "result" code or a detection flag. Non-empty evidence objects are nested under "evidences", and
 * resolveType walks a fixed priority ladder over the extracted values; the first rule that fires
 * supplies both the type and its priority index. The context comes from ContextHolder, and when it
 * is null the context-based collectors return empty or partial evidence, which reads as -1.
 */
package cn.jiguang.commons.appinfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.jiguang.commons.collect.DataManager;
import cn.jiguang.commons.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 设备类型检测
 *
 * 类型定义（result）：
 *    0: phone 手机（折叠屏作为手机的子类型，最终归类为 phone）
 *    1: tablet 平板
 *    2: watch 手表
 *    3: automotive 车机
 *    4: tv 电视
 *    5: appliance 家电
 *    6: desktop 桌面设备
 *    7: vr VR 设备
 *    8: iot 物联网设备
 *    9: embedded 嵌入式设备
 *   -1: unknown 未知类型
 *
 * resultDesc 为命中的检测项优先级序号（见 resolveType）。
 */
public abstract class DeviceTypeUtils {

    /**
     * Generic fold properties, read on every device; a property counts as a fold signal only when
     * its value is exactly "1".
     */
    private static final String[] FOLD_SYSTEM_PROPS = {"vendor.display.foldable", "sys.foldphone.status"};
    /**
     * Read only when the lowercased manufacturer equals "vivo"; a match needs the exact value
     * "foldable".
     */
    private static final String[] VIVO_TYPE_PROPS = {"ro.vivo.device.type"};
    /**
     * Read only for manufacturers containing "xiaomi"; a match needs the exact value "fold".
     */
    private static final String[] MI_FLAVOR_PROPS = {"ro.mi.os.flavor"};
    /**
     * Read on every device; any value containing a comma counts as a fold signal.
     */
    private static final String[] CONFIG_FOLD_PROPS = {"ro.config.fold_disp"};
    /**
     * Read on every device; any non-empty value counts, whatever it says.
     */
    private static final String[] BOOT_FOLDABLE_PROPS = {"ro.boot.foldable_state"};
    /**
     * Matched by matchPropsTrue against "true" or "1"; entries whose name contains "vivo" are
     * skipped unless the device is vivo.
     */
    private static final String[] VENDOR_FOLDABLE_PROPS = {"ro.vendor.foldable_state", "sys.foldable.state", "vendor.foldable.state", "ro.vendor.vivo.hardware.display.xdr:foldable"};
    /**
     * Huawei only; a value containing "fold" in any letter case counts as a fold signal.
     */
    private static final String[] HW_PHONE_TYPE_PROPS = {"hw_sc.build.os.phonetype"};
    /**
     * Huawei only; the value must have digits on both sides of a comma to count.
     */
    private static final String[] HW_FOLD_DISP_PROPS = {"ro.config.hw_fold_disp"};
    /**
     * Mount-source properties used only by collectStorageRaw; their value prefixes give the weak
     * phone and tablet signals.
     */
    private static final String[] STORAGE_MOUNT_PROPS = {"dev.mnt.blk.data", "dev.mnt.blk.odm", "dev.mnt.blk.product", "dev.mnt.blk.vendor", "dev.mnt.blk.system_ext"};

    /**
     * Lowercase substrings searched in the model and in Build.DEVICE; the first hit sets "det" and
     * ends the search.
     */
    private static final String[] FOLD_KEYWORDS = {"fold", "flip", "foldable", "duo", "mate x", "galaxy z", "galaxy fold", "galaxy flip", "pixel fold", "oppo find n", "xiaomi mix fold", "vivo x fold"};
    /**
     * Checked with startsWith against the lowercased model, and only when the manufacturer
     * contains "samsung".
     */
    private static final String[] SAMSUNG_FOLD_PREFIXES = {"sm-f", "sm-g"};
    /**
     * The keyword groups below are plain lowercase substrings, so a keyword also hits inside a
     * longer word. collectBuildPropertyRaw tries the groups in the order auto, watch, tv, vr,
     * embedded, iot and tablet, so the tablet group wins only when none of the others hit.
     */
    private static final String[] TABLET_KEYWORDS = {"tab", "pad", "tablet", "mediapad", "sm-t", "lenovo tab"};
    private static final String[] AUTO_KEYWORDS = {"car", "auto", "automotive", "vehicle", "drive"};
    private static final String[] WATCH_KEYWORDS = {"watch", "wear", "gear", "wrist", "smartwatch"};
    private static final String[] TV_KEYWORDS = {"tv", "androidtv", "television", "settop", "stb", "settopbox", "leanback", "mi box", "nexus player"};
    private static final String[] VR_KEYWORDS = {"vr", "virtualreality", "daydream", "oculus", "gearvr", "cardboard", "pico"};
    private static final String[] EMBEDDED_KEYWORDS = {"embedded", "industrial", "medical", "panel", "hmi", "kiosk"};
    private static final String[] IOT_KEYWORDS = {"iot", "sbc", "rpi", "raspberry", "beaglebone", "orangepi", "nanopi"};

    /**
     * Each collector is called once. The local flags pulled out of the evidence drive the final
     * decision, while the evidence objects are only attached to the output for reporting.
     */
    public static JSONObject detectDeviceType() {
        Logger.debug("DeviceTypeUtils", "start detect device type");

        JSONObject deviceType = new JSONObject();
        JSONObject sf = collectSystemFeatureRaw();
        putNonEmpty(deviceType, "sf", sf);
        // optInt defaults to -1 when the collector returned an empty object, for example with no
        // context, so a missing result and an unknown result are treated the same way.
        int systemFeatureResult = sf.optInt("result", -1);
        if (systemFeatureResult != -1) {
            String typeName = typeName(systemFeatureResult);
            Logger.debug("DeviceTypeUtils", "detected by system feature: " + typeName);
        }
        JSONObject fold = collectFoldableRaw();
        putNonEmpty(deviceType, "fold", fold);
        // "det" is always written first by collectFoldableRaw, so it is missing only if that
        // collector failed before its first put.
        boolean isFolded = fold.optBoolean("det", false);
        boolean mwCandidate = fold.optBoolean("mw_c", false);
        if (isFolded) {
            Logger.debug("DeviceTypeUtils", "detected as foldable phone");
        } else if (mwCandidate) {
            Logger.debug("DeviceTypeUtils", "detected foldable candidate (large screen + multiwindow)");
        }
        JSONObject bp = collectBuildPropertyRaw();
        putNonEmpty(deviceType, "bp", bp);
        int buildPropertyResult = bp.optInt("result", -1);
        logDetection("build property", buildPropertyResult);
        JSONObject stor = collectStorageRaw();
        putNonEmpty(deviceType, "stor", stor);
        boolean isPhoneByStorage = stor.optBoolean("p_det", false);
        boolean isTabletByStorage = stor.optBoolean("t_det", false);
        // The two storage flags are independent, so both can be true when different mount
        // properties use different prefixes.
        if (isPhoneByStorage) {
            Logger.debug("DeviceTypeUtils", "detected as phone by storage mount");
        }
        if (isTabletByStorage) {
            Logger.debug("DeviceTypeUtils", "detected as tablet by storage mount");
        }

        JSONObject scr = collectScreenRaw();
        putNonEmpty(deviceType, "scr", scr);
        int screenSizeResult = scr.optInt("result", -1);
        if (screenSizeResult == 0) {
            Logger.debug("DeviceTypeUtils", "detected as phone by screen size");
        }
        // A tablet-sized screen gives the multiwindow foldable check a second chance. isFolded is
        // then read back from the fold object because the check reports its result only through
        // "det".
        if (screenSizeResult == 1) {
            checkMultiwindowFoldable(fold, isFolded, screenSizeResult);
            isFolded = fold.optBoolean("det", false);
            Logger.debug("DeviceTypeUtils", "detected as tablet by screen size");
        }
        JSONObject ui = collectUiModeRaw();
        putNonEmpty(deviceType, "ui", ui);
        int uiModeResult = ui.optInt("result", -1);
        logDetection("ui mode", uiModeResult);
        // When the screen gave no verdict but the build strings said tablet, the screen result is
        // lifted to 1. This happens after checkMultiwindowFoldable has run, so the lifted value
        // feeds only the mw_c rule below and resolveType.
        if (buildPropertyResult == 1 && screenSizeResult == -1) {
            screenSizeResult = 1;
            Logger.debug("DeviceTypeUtils", "enhanced screen result by build property");
        }
        Logger.debug("DeviceTypeUtils", "=== detection summary ===");
        Logger.debug("DeviceTypeUtils", "system_feature:" + systemFeatureResult + ", foldable:" + isFolded + ", build_property:" + buildPropertyResult + ", phone_storage:" + isPhoneByStorage + ", tablet_storage:" + isTabletByStorage + ", screen:" + screenSizeResult + ", ui_mode:" + uiModeResult);
        // Promotes the device to foldable only when the fold evidence carries mw_c true and the
        // screen result, possibly the lifted one, is tablet.
        if (!isFolded && mwCandidate && screenSizeResult == 1) {
            isFolded = true;
            Logger.debug("DeviceTypeUtils", "enhanced foldable detection: multiwindow candidate + tablet screen");
        }
        // The order of the arguments here does not matter; the precedence lives entirely inside
        // resolveType.
        DetectResult resultObj = resolveType(systemFeatureResult, uiModeResult, isFolded, screenSizeResult, buildPropertyResult, isPhoneByStorage, isTabletByStorage);
        Logger.debug("DeviceTypeUtils", "final result: " + typeName(resultObj.type) + " (" + resultObj.source + ")");

        // The priority index becomes resultDesc, and the source string is used only in the log
        // line above.
        return buildResult(resultObj.type, resultObj.priority, deviceType);
    }

    /**
     * Logs only real verdicts; -1 means the source gave no opinion and is skipped.
     */
    private static void logDetection(String source, int result) {
        if (result != -1) {
            String typeName = typeName(result);
            Logger.debug("DeviceTypeUtils", "detected as " + typeName + " by " + source);
        }
    }

    // 按优先级依次判断，第二个参数为命中的优先级序号
    private static DetectResult resolveType(int systemFeatureResult, int uiModeResult, boolean isFolded, int screenSizeResult, int buildPropertyResult, boolean isPhoneByStorage, boolean isTabletByStorage) {
        // Checks run from strongest to weakest signal and the first match returns. For example, a
        // device with telephony, a 411dp smallest width, no special features and no fold signal
        // gets system feature result 0. It passes every earlier rule and returns type 0 with
        // priority 8.
        if (systemFeatureResult == 3) {
            return new DetectResult(3, 0, "system feature");
        }
        if (systemFeatureResult == 2) {
            return new DetectResult(2, 1, "system feature");
        }
        if (systemFeatureResult == 7) {
            return new DetectResult(7, 2, "system feature");
        }
        if (systemFeatureResult == 4) {
            return new DetectResult(4, 3, "system feature");
        }
        if (systemFeatureResult == 6) {
            return new DetectResult(6, 4, "system feature");
        }
        if (systemFeatureResult == 9) {
            return new DetectResult(9, 5, "system feature");
        }
        // The appliance UI mode outranks every foldable, phone and tablet signal, but it still
        // loses to the six specialised system-feature types above.
        if (uiModeResult == 5) {
            return new DetectResult(5, 6, "ui mode");
        }
        // A fold signal overrides the system feature phone or tablet verdict, and the folded
        // device is reported as a phone.
        if (isFolded) {
            return new DetectResult(0, 7, "foldable");
        }
        if (systemFeatureResult == 0) {
            return new DetectResult(0, 8, "system feature");
        }
        if (systemFeatureResult == 1) {
            return new DetectResult(1, 9, "system feature");
        }
        if (buildPropertyResult == 7) {
            return new DetectResult(7, 10, "build property");
        }
        if (buildPropertyResult == 8) {
            return new DetectResult(8, 11, "build property");
        }
        if (buildPropertyResult == 9) {
            return new DetectResult(9, 12, "build property");
        }
        if (buildPropertyResult == 1) {
            return new DetectResult(1, 13, "build property");
        }
        if (buildPropertyResult == 0) {
            return new DetectResult(0, 14, "build property");
        }
        // Screen size is consulted only after system features, the fold flag and the build strings
        // all failed to decide.
        if (screenSizeResult == 0) {
            return new DetectResult(0, 15, "screen size");
        }
        if (screenSizeResult == 1) {
            return new DetectResult(1, 16, "screen size");
        }
        if (uiModeResult == 0) {
            return new DetectResult(0, 17, "ui mode");
        }
        if (uiModeResult == 1) {
            return new DetectResult(1, 18, "ui mode");
        }
        // Storage signals come last. If both flags are set, the phone flag wins because it is
        // checked first.
        if (isPhoneByStorage) {
            return new DetectResult(0, 19, "storage mount (weak)");
        }
        if (isTabletByStorage) {
            return new DetectResult(1, 20, "storage mount (weak)");
        }
        // Priority 21 marks that no rule fired, and it is paired with type -1.
        return new DetectResult(-1, 21, "unknown");
    }

    /**
     * Carries the chosen type code, its position in the resolveType ladder and a label used only
     * for logging.
     */
    private static final class DetectResult {
        final int type;
        final int priority;
        final String source;

        DetectResult(int type, int priority, String source) {
            this.type = type;
            this.priority = priority;
            this.source = source;
        }
    }

    /**
     * Produces {"result", "resultDesc", "evidences"}, and "evidences" is omitted when no collector
     * returned anything.
     */
    private static JSONObject buildResult(int deviceType, int resultDesc, JSONObject deviceTypeInfo) {
        JSONObject deviceTypeJSONObj = new JSONObject();
        try {
            deviceTypeJSONObj.put("result", deviceType);
            deviceTypeJSONObj.put("resultDesc", resultDesc);
            if (deviceTypeInfo.length() > 0) {
                deviceTypeJSONObj.put("evidences", deviceTypeInfo);
            }
        } catch (JSONException e) {
            // The fallback retries without the evidence. If even that fails, the caller gets an
            // empty object with no "result" key at all.
            Logger.error("DeviceTypeUtils", "build json result err: " + e.getMessage());
            try {
                deviceTypeJSONObj.put("result", deviceType);
                deviceTypeJSONObj.put("resultDesc", resultDesc);
            } catch (JSONException e2) {
                Logger.error("DeviceTypeUtils", "build basic json result err: " + e2.getMessage());
                deviceTypeJSONObj = new JSONObject();
            }
        }
        return deviceTypeJSONObj;
    }
    /**
     * Same idea as the multiwindow check inside collectFoldableRaw, but driven by the screen
     * result (smallest width, diagonal or size category) rather than only the size category. It
     * does nothing when the device is already folded, has no telephony or the context is null.
     * Errors are only logged and leave "det" unchanged.
     */
    private static void checkMultiwindowFoldable(JSONObject fold, boolean isFolded, int screenSizeResult) {
        // The caller already passes only a screen result of 1, so the two guards below also keep
        // the method self-contained if it is called elsewhere.
        if (isFolded) {
            return;
        }
        if (screenSizeResult != 1) {
            return;
        }
        Context context = ContextHolder.getContext();
        if (context == null) {
            return;
        }
        try {
            boolean hasMultiwindowFeature = context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT);
            if (hasMultiwindowFeature && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                try {
                    // "m" keeps whichever tag was set first, so an earlier property or keyword
                    // match stays as the reported method.
                    fold.put("det", true);
                    if (!fold.has("m")) {
                        fold.put("m", "multiwindow");
                    }
                } catch (JSONException e) {
                    Logger.error("DeviceTypeUtils", "put foldable multiwindow data err: " + e.getMessage());
                }
                Logger.debug("DeviceTypeUtils", "large screen with multiwindow support, detected as foldable phone");
            }
        } catch (Throwable e) {
            Logger.debug("DeviceTypeUtils", "check multiwindow err: " + e.getMessage());
        }
    }

    /**
     * Skips null and empty objects so that "evidences" contains only collectors that produced
     * data. A put failure is logged and that key is simply left out.
     */
    private static void putNonEmpty(JSONObject target, String key, JSONObject data) {
        if (data != null && data.length() > 0) {
            try {
                target.put(key, data);
            } catch (JSONException e) {
                Logger.error("DeviceTypeUtils", "put " + key + " data err: " + e.getMessage());
            }
        }
    }

    /**
     * Strategy used by matchProps to decide whether a non-empty property value counts as a fold
     * signal.
     */
    private interface PropChecker {
        boolean isMatch(String value);
    }

    private static final class CommaChecker implements PropChecker {
        private CommaChecker() {
        }

        @Override
        public boolean isMatch(String value) {
            // Any comma qualifies, for example "a,b", with no check on what surrounds it.
            return value.contains(",");
        }
    }

    private static final class ExistsChecker implements PropChecker {
        private ExistsChecker() {
        }

        @Override
        public boolean isMatch(String value) {
            // Presence alone is the signal: matchProps calls this only for non-empty values.
            return true;
        }
    }

    private static final class FoldPhoneChecker implements PropChecker {
        private FoldPhoneChecker() {
        }

        @Override
        public boolean isMatch(String value) {
            // Lowercasing first makes "FoldPhone" and "FOLD" both match.
            String lowerValue = value.toLowerCase();
            return "foldphone".equals(lowerValue) || lowerValue.contains("fold");
        }
    }

    private static final class FoldDispChecker implements PropChecker {
        private FoldDispChecker() {
        }

        @Override
        public boolean isMatch(String value) {
            // The comma test is a cheap precheck before the regex. "2200,2480" matches, while
            // ",2480" fails because it needs digits before the comma.
            return value.contains(",") && value.matches(".*\\d+.*,.*\\d+.*");
        }
    }

    private static final class FoldableStateChecker implements PropChecker {
        private FoldableStateChecker() {
        }

        @Override
        public boolean isMatch(String value) {
            // Exact and case-sensitive, so "Fold" does not match.
            return "fold".equals(value);
        }
    }

    private static final class OneChecker implements PropChecker {
        private OneChecker() {
        }

        @Override
        public boolean isMatch(String value) {
            return "1".equals(value);
        }
    }

    private static final class FoldableTypeChecker implements PropChecker {
        private FoldableTypeChecker() {
        }

        @Override
        public boolean isMatch(String value) {
            return "foldable".equals(value);
        }
    }

    /**
     * The shared "fp" object gathers every non-empty property value across calls, so the evidence
     * shows what was read even when nothing matched. "det" is only ever set to true here and never
     * cleared, and "m" records the tag of the first matching source only.
     */
    private static void matchProps(
            JSONObject result,
            String[] props,
            PropChecker checker,
            String matchTag) throws JSONException {
        JSONObject fp = null;
        try {
            // Reuses the "fp" object an earlier matcher stored on this result, so values from all
            // matchers end up together.
            if (result.has("fp")) {
                fp = result.getJSONObject("fp");
            }
        } catch (JSONException ignored) {
        }
        if (fp == null) {
            fp = new JSONObject();
        }
        boolean hasProp = false;
        for (String prop : props) {
            String value = StringUtils.getSystemPropertyOrEmpty(prop);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            fp.put(prop, value);
            hasProp = true;
            if (checker.isMatch(value)) {
                result.put("det", true);
                if (!result.has("m")) {
                    result.put("m", matchTag);
                }
            }
        }
        // Stores "fp" only when at least one property had a value, so an empty "fp" never appears.
        if (hasProp) {
            result.put("fp", fp);
        }
    }

    /**
     * These wrappers bind one checker and one tag each. The tag that ends up in "m" shows which
     * rule fired first.
     */
    private static void matchPropsOne(JSONObject result, String[] props) throws JSONException {
        matchProps(result, props, new OneChecker(), "prop_1");
    }

    private static void matchPropsFoldable(JSONObject result, String[] props) throws JSONException {
        matchProps(result, props, new FoldableTypeChecker(), "prop_foldable");
    }

    private static void matchPropsXiaomi(JSONObject result, String[] props) throws JSONException {
        matchProps(result, props, new FoldableStateChecker(), "prop_xiaomi_fold");
    }

    private static void matchPropsComma(JSONObject result, String[] props) throws JSONException {
        matchProps(result, props, new CommaChecker(), "prop_comma");
    }

    private static void matchPropsExists(JSONObject result, String[] props) throws JSONException {
        matchProps(result, props, new ExistsChecker(), "prop_exists");
    }

    private static void matchPropsFoldPhone(JSONObject result, String[] props) throws JSONException {
        matchProps(result, props, new FoldPhoneChecker(), "prop_foldphone");
    }

    private static void matchPropsFoldDisp(JSONObject result, String[] props) throws JSONException {
        matchProps(result, props, new FoldDispChecker(), "prop_fold_disp");
    }

    /**
     * Differs from matchProps in two ways: it skips property names containing "vivo" on non-vivo
     * devices, and it accepts exactly "true" or "1", case-sensitively, without a checker object.
     */
    private static void matchPropsTrue(JSONObject result, String[] props, boolean isVivoDevice) throws JSONException {
        JSONObject fp = null;
        try {
            if (result.has("fp")) {
                fp = result.getJSONObject("fp");
            }
        } catch (JSONException ignored) {
        }
        if (fp == null) {
            fp = new JSONObject();
        }
        boolean hasProp = false;
        for (String prop : props) {
            if (prop.contains("vivo") && !isVivoDevice) {
                continue;
            }
            String value = StringUtils.getSystemPropertyOrEmpty(prop);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            fp.put(prop, value);
            hasProp = true;
            if ("true".equals(value) || "1".equals(value)) {
                result.put("det", true);
                if (!result.has("m")) {
                    result.put("m", "prop_true1");
                }
            }
        }
        if (hasProp) {
            result.put("fp", fp);
        }
    }

    /**
     * Lowercased so that the contains and equals checks elsewhere ignore case. Null becomes an
     * empty string, which matches no vendor.
     */
    private static String getManufacturerKey() {
        String manufacturer = DataManager.getInstance().getStringWithCmd(1011, false);
        return manufacturer != null ? manufacturer.toLowerCase() : "";
    }

    /**
     * Unlike the manufacturer, the model is not lowercased here; callers lowercase it themselves.
     */
    private static String getModelProp() {
        String model = DataManager.getInstance().getStringWithCmd(1013, false);
        return TextUtils.isEmpty(model) ? "" : model;
    }

    private static String getProductProp() {
        String product = DataManager.getInstance().getStringWithCmd(1015, false);
        return TextUtils.isEmpty(product) ? "" : product;
    }

    /**
     * Runs the sources in a fixed order: vendor-specific properties, generic properties, the
     * device_folded setting, model and device keywords, Samsung prefixes, vendor foldable
     * properties and finally the screen and multiwindow check. Because "m" is written only when
     * absent, that order decides which method gets reported. A JSONException anywhere stops the
     * remaining checks, but whatever was already put is still returned.
     */
    private static JSONObject collectFoldableRaw() {
        JSONObject fold = new JSONObject();
        try {
            // Writing false first means "det" is always present, so the caller's optBoolean reads
            // a real value.
            fold.put("det", false);
            String manufacturer = getManufacturerKey();
            boolean isVivoDevice = "vivo".equals(manufacturer);
            boolean isHuaweiDevice = manufacturer.contains("huawei");
            boolean isSamsungDevice = manufacturer.contains("samsung");
            boolean isXiaomiDevice = manufacturer.contains("xiaomi");
            Context context = ContextHolder.getContext();
            if (isVivoDevice) {
                matchPropsFoldable(fold, VIVO_TYPE_PROPS);
            }
            if (isXiaomiDevice) {
                matchPropsXiaomi(fold, MI_FLAVOR_PROPS);
            }
            if (isHuaweiDevice) {
                matchPropsFoldPhone(fold, HW_PHONE_TYPE_PROPS);
                matchPropsFoldDisp(fold, HW_FOLD_DISP_PROPS);
            }

            matchPropsOne(fold, FOLD_SYSTEM_PROPS);

            matchPropsComma(fold, CONFIG_FOLD_PROPS);

            matchPropsExists(fold, BOOT_FOLDABLE_PROPS);

            if (context != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // This setting is read only on API 31 and above. Both "1" and "true"
                        // count, and the raw value is kept as "folded" even when it is neither.
                        String folded = Settings.Global.getString(context.getContentResolver(), "device_folded");
                        if (!TextUtils.isEmpty(folded)) {
                            fold.put("folded", folded);
                            if ("1".equals(folded) || "true".equals(folded)) {
                                fold.put("det", true);
                                if (!fold.has("m")) {
                                    fold.put("m", "settings");
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.error("DeviceTypeUtils", "get device_folded setting err: " + e.getMessage());
                }
            }

            String model = getModelProp();
            String device = Build.DEVICE;
            // Normalising null to an empty string lets the toLowerCase call below run without a
            // null check.
            if (TextUtils.isEmpty(device)) {
                device = "";
            }
            if (!TextUtils.isEmpty(device)) {
                fold.put("bd", device);
            }
            String lowModel = model.toLowerCase();
            String lowDevice = device.toLowerCase();
            // The model and Build.DEVICE are searched together. For example, a lowercased model
            // containing "galaxy z" sets det with method "keyword".
            for (String keyword : FOLD_KEYWORDS) {
                if (lowModel.contains(keyword) || lowDevice.contains(keyword)) {
                    fold.put("det", true);
                    if (!fold.has("m")) {
                        fold.put("m", "keyword");
                    }
                    break;
                }
            }
            if (isSamsungDevice) {
                for (String prefix : SAMSUNG_FOLD_PREFIXES) {
                    if (lowModel.startsWith(prefix)) {
                        fold.put("det", true);
                        if (!fold.has("m")) {
                            fold.put("m", "keyword");
                        }
                        break;
                    }
                }
            }

            // Passing isVivoDevice lets matchPropsTrue skip the vivo-named property on other
            // brands.
            matchPropsTrue(fold, VENDOR_FOLDABLE_PROPS, isVivoDevice);

            // A large or xlarge size category together with freeform window support and telephony
            // is treated as foldable. Normal-size screens and tablets without telephony never take
            // this path.
            if (context != null) {
                try {
                    Configuration config = context.getResources().getConfiguration();
                    int screenLayout = config.screenLayout;
                    int sizeCategory = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                    boolean hasFreeformWindowFeature = context.getPackageManager()
                            .hasSystemFeature(PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT);
                    if (sizeCategory == Configuration.SCREENLAYOUT_SIZE_LARGE
                            || sizeCategory == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                        if (hasFreeformWindowFeature && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                            fold.put("det", true);
                            if (!fold.has("m")) {
                                fold.put("m", "multiwindow");
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.error("DeviceTypeUtils", "check screen config for foldable err: " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            Logger.error("DeviceTypeUtils", "collect foldable raw data err: " + e.getMessage());
        }
        return fold;
    }

    /**
     * Both flags start false and are set independently for each mount property. For example, a
     * value beginning "sda" sets p_det and one beginning "mmcblk0p" sets t_det; other prefixes set
     * neither.
     */
    private static JSONObject collectStorageRaw() {
        JSONObject stor = new JSONObject();
        try {
            stor.put("p_det", false);
            stor.put("t_det", false);
            for (String prop : STORAGE_MOUNT_PROPS) {
                String value = StringUtils.getSystemPropertyOrEmpty(prop);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                if (value.startsWith("dm-") || value.startsWith("sdc") || value.startsWith("sda")) {
                    stor.put("p_det", true);
                }
                if (value.startsWith("mmcblk0p")) {
                    stor.put("t_det", true);
                }
            }
        } catch (JSONException e) {
            Logger.error("DeviceTypeUtils", "collect storage raw data err: " + e.getMessage());
        }
        return stor;
    }

    /**
     * Returns an empty object without a context, which the caller reads as result -1. Size
     * category, smallest width and, when the dpi values are positive, the diagonal are always
     * recorded as evidence.
     */
    private static JSONObject collectScreenRaw() {
        JSONObject scr = new JSONObject();
        try {
            Context ctx = ContextHolder.getContext();
            if (ctx == null) {
                return scr;
            }
            Resources res = ctx.getResources();
            Configuration cfg = res.getConfiguration();
            DisplayMetrics dm = res.getDisplayMetrics();
            int sizeCategory = cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            scr.put("size_m", sizeCategory);
            int swdp = cfg.smallestScreenWidthDp;
            scr.put("sw_dp", swdp);
            float diag = 0f;
            float xdpi = dm.xdpi;
            float ydpi = dm.ydpi;
            // Zero dpi would divide by zero, so the diagonal stays 0 and is then skipped as a
            // fallback.
            if (xdpi > 0 && ydpi > 0) {
                float wIn = dm.widthPixels / xdpi;
                float hIn = dm.heightPixels / ydpi;
                diag = (float) Math.sqrt(wIn * wIn + hIn * hIn);
                scr.put("diag", diag);
            }
            int result = -1;
            // Smallest width decides first: 600dp or more is a tablet and 480 to 599dp is a phone.
            // Anything narrower falls through to the diagonal.
            if (swdp >= 600) {
                result = 1;
            } else if (swdp >= 480) {
                result = 0;
            }
            // For example, at a 411dp smallest width, 1080x2400 pixels at 400 dpi give 2.7 by 6.0
            // inches and a diagonal of about 6.58, so the result is phone. A diagonal of 7 inches
            // or more gives tablet, and under 5.5 stays undecided.
            if (result == -1 && diag > 0) {
                if (diag >= 7.0f) {
                    result = 1;
                } else if (diag >= 5.5f) {
                    result = 0;
                }
            }
            // The size category is the last fallback: large or xlarge gives tablet, small or
            // normal gives phone, and an undefined category leaves -1.
            if (result == -1) {
                if (sizeCategory == Configuration.SCREENLAYOUT_SIZE_LARGE
                        || sizeCategory == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    result = 1;
                } else if (sizeCategory == Configuration.SCREENLAYOUT_SIZE_SMALL
                        || sizeCategory == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    result = 0;
                }
            }
            scr.put("result", result);
        } catch (JSONException e) {
            Logger.error("DeviceTypeUtils", "collect screen raw data err: " + e.getMessage());
        }
        return scr;
    }

    /**
     * Returns an empty object without a context. Otherwise it records telephony and large-screen
     * flags, adds a key only for each special feature found, and sets "result".
     */
    private static JSONObject collectSystemFeatureRaw() {
        JSONObject sf = new JSONObject();
        try {
            Context ctx = ContextHolder.getContext();
            if (ctx == null) {
                return sf;
            }
            PackageManager pm = ctx.getPackageManager();
            Resources res = ctx.getResources();
            boolean hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            boolean isLarge = isLargeScreen(res.getConfiguration());
            boolean isAuto = false;
            boolean isWatch = false;
            boolean isTv = false;
            boolean isVr = false;
            boolean isDesktop = false;
            boolean isEmbedded = false;
            int sdk = Build.VERSION.SDK_INT;

            // Each feature query is gated by the API level that introduced its constant, and any
            // failure inside hasFeature counts as the feature being absent.
            if (sdk >= Build.VERSION_CODES.M) {
                isAuto = hasFeature(pm, PackageManager.FEATURE_AUTOMOTIVE);
            }

            if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                isWatch = hasFeature(pm, PackageManager.FEATURE_WATCH);
                isTv = hasFeature(pm, PackageManager.FEATURE_TELEVISION);
                isEmbedded = hasFeature(pm, PackageManager.FEATURE_EMBEDDED);
                if (sdk >= Build.VERSION_CODES.N) {
                    isVr = hasFeature(pm, PackageManager.FEATURE_VR_MODE);
                    isDesktop = hasFeature(pm, PackageManager.FEATURE_PC);
                }
            }

            boolean isVrHighPerformance = false;
            if (sdk >= Build.VERSION_CODES.N) {
                isVrHighPerformance = hasFeature(pm, PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE);
            }
            // Either VR feature marks the device as VR, but only with headset head tracking:
            // VR-ready phones declare them too.
            isVr = (isVr || isVrHighPerformance) && hasFeature(pm, PackageManager.FEATURE_VR_HEADTRACKING);
            sf.put("tel", hasTelephony);
            sf.put("lg_s", isLarge);
            if (isAuto) {
                sf.put("auto", true);
            }
            if (isWatch) {
                sf.put("watch", true);
            }
            if (isTv) {
                sf.put("tv", true);
            }
            if (isVr) {
                sf.put("vr", true);
            }
            if (isDesktop) {
                sf.put("desk", true);
            }
            if (isEmbedded) {
                sf.put("emb", true);
            }
            // Special features are ranked automotive, watch, VR, TV, embedded, then desktop. Only
            // after none of them is present do telephony and screen size decide.
            if (isAuto) {
                sf.put("result", 3);
            } else if (isWatch) {
                sf.put("result", 2);
            } else if (isVr) {
                sf.put("result", 7);
            } else if (isTv) {
                sf.put("result", 4);
            } else if (isEmbedded) {
                sf.put("result", 9);
            } else if (isDesktop) {
                sf.put("result", 6);
            } else if (hasTelephony && !isLarge) {
                sf.put("result", 0);
            } else if (!hasTelephony && isLarge) {
                sf.put("result", 1);
            } else {
                sf.put("result", -1);
            }
        } catch (JSONException e) {
            Logger.error("DeviceTypeUtils", "collect system feature raw data err: " + e.getMessage());
        }
        return sf;
    }

    /**
     * Builds a "result" from lowercased product, model, device and board strings, using the first
     * keyword group that hits. After that come known tablet models and finally a telephony plus
     * screen check. Each stage returns as soon as it sets a result, so at most one result is
     * written.
     */
    private static JSONObject collectBuildPropertyRaw() {
        JSONObject bp = new JSONObject();
        try {
            String product = getProductProp();
            String model = getModelProp();
            String device = Build.DEVICE;
            if (device == null) {
                device = "";
            }
            String board = Build.BOARD;
            if (board == null) {
                board = "";
            }

            String productLow = lowerOrEmpty(product);
            String modelLow = lowerOrEmpty(model);
            String deviceLow = lowerOrEmpty(device);
            String boardLow = lowerOrEmpty(board);
            String manufacturerLow = getManufacturerKey();
            if (!TextUtils.isEmpty(boardLow)) {
                bp.put("b", boardLow);
            }

            Logger.debug("DeviceTypeUtils", "build property check - product:" + productLow + ", model:" + modelLow + ", device:" + deviceLow + ", board:" + boardLow + ", manufacturer:" + manufacturerLow);

            String buildStr = productLow + " " + modelLow + " " + deviceLow + " " + boardLow;
            // Groups are tried in a fixed order, so a string holding both an auto keyword and a
            // tablet keyword is classed as automotive.
            if (matchKeywords(bp, productLow, modelLow, deviceLow, boardLow, buildStr, AUTO_KEYWORDS, 3)) {
                return bp;
            }
            if (matchKeywords(bp, productLow, modelLow, deviceLow, boardLow, buildStr, WATCH_KEYWORDS, 2)) {
                return bp;
            }
            if (matchKeywords(bp, productLow, modelLow, deviceLow, boardLow, buildStr, TV_KEYWORDS, 4)) {
                return bp;
            }
            if (matchKeywords(bp, productLow, modelLow, deviceLow, boardLow, buildStr, VR_KEYWORDS, 7)) {
                return bp;
            }
            if (matchKeywords(bp, productLow, modelLow, deviceLow, boardLow, buildStr, EMBEDDED_KEYWORDS, 9)) {
                return bp;
            }
            if (matchKeywords(bp, productLow, modelLow, deviceLow, boardLow, buildStr, IOT_KEYWORDS, 8)) {
                return bp;
            }
            if (matchKeywords(bp, productLow, modelLow, deviceLow, boardLow, buildStr, TABLET_KEYWORDS, 1)) {
                return bp;
            }

            // Reached only when no keyword group hit.
            if (isKnownTabletModel(modelLow, productLow, manufacturerLow)) {
                bp.put("result", 1);
                Logger.debug("DeviceTypeUtils", "build property detected as tablet by known model");
                return bp;
            }

            if (!TextUtils.isEmpty(manufacturerLow)) {
                boolean isXiaomiDevice = manufacturerLow.contains("xiaomi");

                // A numeric-looking Xiaomi model is only logged and does not set a result.
                if (isXiaomiDevice && !TextUtils.isEmpty(modelLow) && modelLow.matches("^[0-9]+.*")) {
                    Logger.debug("DeviceTypeUtils", "build property: xiaomi device with numeric model pattern, but cannot confirm without additional evidence");
                }
            }

            Context context = ContextHolder.getContext();
            if (context != null) {
                try {
                    // Telephony with a smallest width under 600dp gives phone. Telephony with a
                    // wider screen, no telephony, a null context or any error leave "result"
                    // unset, so the caller reads -1.
                    boolean hasTelephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                    if (hasTelephony) {
                        boolean isTabletScreen = isLargeScreen(context.getResources().getConfiguration());
                        if (!isTabletScreen) {
                            bp.put("result", 0);
                            Logger.debug("DeviceTypeUtils", "build property detected as phone by telephony + small screen");
                            return bp;
                        } else {
                            Logger.debug("DeviceTypeUtils", "build property: has telephony but tablet size, no result set");
                        }
                    } else {
                        Logger.debug("DeviceTypeUtils", "build property: no telephony feature, no result set");
                    }
                } catch (Throwable e) {
                    Logger.error("DeviceTypeUtils", "build property check telephony err: " + e.getMessage());
                }
            } else {
                Logger.debug("DeviceTypeUtils", "build property: context is null, no result set");
            }

            if (!bp.has("result")) {
                Logger.debug("DeviceTypeUtils", "build property: no keywords matched, result unknown");
            }
        } catch (JSONException e) {
            Logger.error("DeviceTypeUtils", "collect build property raw data err: " + e.getMessage());
        }
        return bp;
    }

    /**
     * Uses the same 600dp threshold as collectScreenRaw: 600 counts as large and 599 does not.
     */
    private static boolean isLargeScreen(Configuration cfg) {
        try {
            return cfg.smallestScreenWidthDp >= 600;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The combined build string is accepted but not read here. If the put fails the method returns
     * false, and the caller moves on to the next group.
     */
    private static boolean matchKeywords(JSONObject result, String product, String model, String device, String board, String buildStr, String[] keywords, int resultValue) {
        try {
            int matched = keywordResult(product, model, device, board, keywords, resultValue);
            if (matched == -1) {
                return false;
            }
            result.put("result", matched);
            return true;
        } catch (JSONException e) {
            Logger.error("DeviceTypeUtils", "detect keyword result err: " + e.getMessage());
            return false;
        }
    }

    /**
     * Each field is checked separately, so a keyword that would span the boundary between two
     * fields never matches.
     */
    private static int keywordResult(String product, String model, String device, String board, String[] keywords, int matchedValue) {
        if (containsKeyword(product, keywords) || containsKeyword(model, keywords) || containsKeyword(device, keywords) || containsKeyword(board, keywords)) {
            return matchedValue;
        }
        return -1;
    }

    /**
     * Null or empty values never match. The value is lowercased again, so callers may pass
     * mixed-case strings.
     */
    private static boolean containsKeyword(String value, String[] keywords) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        String target = value.toLowerCase();
        for (String keyword : keywords) {
            if (target.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used only for log messages; -1 and any unlisted code read as "unknown".
     */
    private static String typeName(int type) {
        switch (type) {
            case 0:
                return "phone";
            case 1:
                return "tablet";
            case 2:
                return "watch";
            case 3:
                return "automotive";
            case 7:
                return "vr";
            case 6:
                return "desktop";
            case 4:
                return "tv";
            case 9:
                return "embedded";
            case 8:
                return "iot";
            case 5:
                return "appliance";
            default:
                return "unknown";
        }
    }

    /**
     * Null and empty input both give an empty string, so callers can lowercase without a null
     * check.
     */
    private static String lowerOrEmpty(String value) {
        return !TextUtils.isEmpty(value) ? value.toLowerCase() : "";
    }

    /**
     * Any exception or error from the package manager is treated as the feature being absent
     * rather than being thrown.
     */
    private static boolean hasFeature(PackageManager pm, String feature) {
        try {
            return pm.hasSystemFeature(feature);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Vendor rules depend on the lowercased manufacturer containing a brand name. Lenovo models
     * need "tab" or "yb", Huawei models need m2, m3, m5 or m6, and Xiaomi models need "pad"; any
     * model starting "sm-t" counts regardless of brand.
     */
    private static boolean isKnownTabletModel(String model, String product, String manufacturer) {
        if (!TextUtils.isEmpty(model)) {
            if (model.startsWith("sm-t")) {
                return true;
            }
        }
        if (!TextUtils.isEmpty(manufacturer)) {
            if (manufacturer.contains("lenovo")) {
                if (!TextUtils.isEmpty(model) && (model.contains("tab") || model.contains("yb"))) {
                    return true;
                }
            }
            if (manufacturer.contains("huawei")) {
                if (!TextUtils.isEmpty(model) && (model.contains("m2") || model.contains("m3") || model.contains("m5") || model.contains("m6"))) {
                    return true;
                }
            }
            if (manufacturer.contains("xiaomi")) {
                if (!TextUtils.isEmpty(model) && model.contains("pad")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records the raw UI mode type as "ui_t" and maps it to a type code. Normal, desk and any
     * unlisted modes map to -1. Unlike the other collectors it catches every Throwable, so a
     * failure leaves only what was already put.
     */
    private static JSONObject collectUiModeRaw() {
        JSONObject ui = new JSONObject();
        try {
            Context context = ContextHolder.getContext();
            if (context == null) {
                return ui;
            }
            Configuration config = context.getResources().getConfiguration();
            int uiMode = config.uiMode;
            int modeType = uiMode & Configuration.UI_MODE_TYPE_MASK;
            ui.put("ui_t", modeType);
            int mapped = -1;
            switch (modeType) {
                case Configuration.UI_MODE_TYPE_TELEVISION:
                    mapped = 4;
                    break;
                case Configuration.UI_MODE_TYPE_CAR:
                    mapped = 3;
                    break;
                case Configuration.UI_MODE_TYPE_WATCH:
                    mapped = 2;
                    break;
                case Configuration.UI_MODE_TYPE_APPLIANCE:
                    mapped = 5;
                    break;
                default:
                    // The VR headset type is compared only on API 24 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && modeType == Configuration.UI_MODE_TYPE_VR_HEADSET) {
                        mapped = 7;
                    }
                    break;
            }
            ui.put("result", mapped);
        } catch (Throwable e) {
            Logger.error("DeviceTypeUtils", "collect ui mode raw data err: " + e.getMessage());
        }
        return ui;
    }
}
