/*
 * Loads /system/build.prop once, when newInstance builds the object, into a Properties table that
 * the two lookups then read; the stream is closed even when loading fails.
 */
package com.dralenex.huawei_push;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The ROM's /system/build.prop as properties.
 */
public class BuildProperties {

    private final Properties properties = new Properties();

    private BuildProperties() throws IOException {
        InputStream in = new FileInputStream(new File("/system/build.prop"));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    /**
     * Throws IOException where the file is missing or can't be read.
     */
    public static BuildProperties newInstance() throws IOException {
        return new BuildProperties();
    }

    public boolean containsKey(Object key) {
        return properties.containsKey(key);
    }

    public String getProperty(String name) {
        // Null when the file has no such key.
        return properties.getProperty(name);
    }
}
