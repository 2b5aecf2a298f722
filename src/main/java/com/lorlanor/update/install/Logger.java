/*
 * Lazily created process-wide logger that writes verbose messages under one fixed tag, but only
 * after setEnabled(true); until then log discards every message.
 */
package com.lorlanor.update.install;

import android.util.Log;

//更新日志，启用时写到 android.util.Log
public class Logger {

    private static final String TAG = "LoggerUpgrade";

    /**
     * Volatile so the double-checked creation in getInstance hands other threads a fully built
     * instance.
     */
    private volatile static Logger instance;

    private boolean enabled;

    private Logger() {
    }

    public static Logger getInstance() {
        if (instance == null) {
            synchronized (Logger.class) {
                if (instance == null) {
                    instance = new Logger();
                }
            }
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void log(String message) {
        if (enabled) {
            Log.v(TAG, message);
        }
    }
}
