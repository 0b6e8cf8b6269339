package com.daldavel.module.manager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The module data that version 1.X kept in its own properties file; read once when the SDK migrates it.
 */
public class ModuleDataProperties {
    private static final String FILE_NAME = "module_data.properties";
    private static Context context;
    private static final Properties properties = new Properties();

    public static void setContext(Context value) {
        context = value.getApplicationContext();
    }

    /**
     * Loads the file of the context set before; a missing file leaves no properties.
     */
    public static void loadProperties() {
        properties.clear();
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.exists()) return;
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (Exception e) {
            properties.clear();
        }
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }
}
