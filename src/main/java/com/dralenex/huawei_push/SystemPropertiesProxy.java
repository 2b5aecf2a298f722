package com.dralenex.huawei_push;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Tells the ROM family from the system properties, read through android.os.SystemProperties by
 * reflection; used where /system/build.prop can't be read.
 */
public class SystemPropertiesProxy {

    /**
     * The property's value, or "" when it is unset or can't be read.
     */
    private static String get(String key) {
        try {
            // Any failure, such as a missing class or method, gives "" instead of an exception.
            // Every check then reports false.
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method get = classType.getDeclaredMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return value == null ? "" : value;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * True as soon as one key has a non-empty value; the keys after it are not read.
     */
    private static boolean hasAny(String... keys) {
        for (String key : keys) {
            if (!TextUtils.isEmpty(get(key))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEMUI(Context context) {
        return hasAny("ro.build.version.emui", "ro.build.hw_emui_api_level", "ro.confg.hw_systemversion");
    }

    public static boolean isMIUI(Context context) {
        return hasAny("ro.miui.ui.version.code", "ro.miui.ui.version.name", "ro.miui.internal.storage");
    }

    public static boolean isFlyme(Context context) {
        // get never returns null, so contains needs no null check.
        return hasAny("persist.sys.use.flyme.icon", "ro.meizu.setupwizard.flyme", "ro.flyme.published")
                || get("ro.build.display.id").contains("Flyme");
    }
}
