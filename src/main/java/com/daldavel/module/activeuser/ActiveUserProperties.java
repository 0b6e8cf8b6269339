package com.daldavel.module.activeuser;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The ActiveUser data that version 1.X kept in properties files: its settings, and the DID in a file of its own.
 */
public class ActiveUserProperties {
    private static final String FILE_NAME = "activeuser.properties";
    private static final String DID_FILE_NAME = "activeuser_did.properties";
    private static final Properties properties = new Properties();

    public static void loadProperties(Context context) {
        properties.clear();
        properties.putAll(load(context, FILE_NAME));
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    public static String getDIDProperty(Context context, String key) {
        return load(context, DID_FILE_NAME).getProperty(key);
    }

    /**
     * A missing or unreadable file gives no properties.
     */
    private static Properties load(Context context, String fileName) {
        Properties loaded = new Properties();
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) return loaded;
        try (InputStream in = new FileInputStream(file)) {
            loaded.load(in);
        } catch (Exception e) {
            loaded.clear();
        }
        return loaded;
    }
}
