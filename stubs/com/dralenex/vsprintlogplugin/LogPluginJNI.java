package com.dralenex.vsprintlogplugin;

import android.util.Base64;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the native log library behind the "vsprintlogplugin" channel, which can't be had:
 * a small working replacement. Lines go to android.util.Log and, while enabled, are appended to
 * the log file. Each call returns 1 on success and 0 otherwise.
 */
public class LogPluginJNI {
    private static final String TAG = "vsprintlog";

    private static Writer writer;

    /** Enable 1 starts appending to the file at path; anything else, null included, stops. */
    public static synchronized int EnablePrintLog(String path, Integer enable) {
        close();
        if (enable == null || enable != 1) {
            return 1;
        }
        if (path == null) {
            return 0;
        }
        try {
            writer = new FileWriter(path, true);
            return 1;
        } catch (IOException e) {
            Log.e(TAG, "EnablePrintLog " + path, e);
            return 0;
        }
    }

    /** Writes the line with its level; 1 when it reached the file. */
    public static synchronized int PrintLog(String text, int level) {
        Log.println(level, TAG, String.valueOf(text));
        if (writer == null) {
            return 0;
        }
        try {
            writer.write(level + " " + text + "\n");
            writer.flush();
            return 1;
        } catch (IOException e) {
            Log.e(TAG, "PrintLog", e);
            return 0;
        }
    }

    /** The text's UTF-8 bytes in Base64, which decodes back to it. */
    public static String LogTextEnc(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
            writer = null;
        }
    }
}
