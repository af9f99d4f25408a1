package cn.jiguang.commons.appinfo;

import cn.jiguang.commons.log.Logger;

import java.util.Collection;
import java.util.Map;

public abstract class StringUtils {

    /**
     * False for null, an empty CharSequence, an empty Collection or an empty Map; true otherwise.
     */
    public static boolean isNotEmpty(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() > 0;
        }
        if (obj instanceof Collection) {
            return !((Collection) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return !((Map) obj).isEmpty();
        }
        return true;
    }

    /**
     * Reads android.os.SystemProperties.get by reflection; "" when missing or on failure.
     */
    public static String getSystemPropertyOrEmpty(String key) {
        try {
            Class clazz = Class.forName("android.os.SystemProperties");
            Object value = clazz.getMethod("get", String.class).invoke(null, key);
            return value instanceof String ? (String) value : "";
        } catch (Throwable th) {
            Logger.warn("StringUtils", "prop err:" + key + ":" + th.getMessage());
            return "";
        }
    }
}
