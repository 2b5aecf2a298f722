/*
 * Writes byte arrays to temp files and reads them back by path, and reads map entries with a
 * fallback value.
 */
package com.dralenex.wechat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Byte data travels through the maps as a key: the path of a file in the temp directory.
 */
class Tools {
    static String saveData(String name, byte[] data) {
        if (data == null) return null;
        try {
            // A name shorter than three characters makes createTempFile throw
            // IllegalArgumentException, which is not caught here.
            File file = File.createTempFile(name, null);
            Files.write(file.toPath(), data);
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static byte[] readData(String key) {
        if (key == null) return null;
        try {
            return Files.readAllBytes(new File(key).toPath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static <T> T getOrDefault(Map<String, Object> map, String key, T def) {
        // containsKey decides, not a null check: a key stored with a null value returns null, not
        // def.
        if (map.containsKey(key))
            return (T) map.get(key);
        return def;
    }
}
