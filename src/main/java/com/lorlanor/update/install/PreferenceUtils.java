/*
 * Reads and writes long values in the private preferences file named by NAME, opened through the
 * application context; getInstance builds a new wrapper on each call, and the wrappers share that
 * file.
 */
package com.lorlanor.update.install;

import android.content.Context;
import android.content.SharedPreferences;

//保存在应用 SharedPreferences 中的更新数据
public class PreferenceUtils {

    private static final String NAME = "auto_update";

    private final SharedPreferences preferences;

    private PreferenceUtils(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static PreferenceUtils getInstance(Context context) {
        return new PreferenceUtils(context);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getLong already sees the new value.
        preferences.edit().putLong(key, value).apply();
    }
}
