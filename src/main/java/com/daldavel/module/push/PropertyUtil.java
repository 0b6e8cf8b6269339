package com.daldavel.module.push;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The push settings and registration ids that version 1.X kept in a properties file.
 */
public class PropertyUtil {
    private static final String FILE_NAME = "push.properties";
    private static PropertyUtil instance;
    private static final Properties properties = new Properties();
    private final Context context;

    private PropertyUtil(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PropertyUtil getInstance(Context context) {
        if (instance == null) instance = new PropertyUtil(context);
        return instance;
    }

    /**
     * Loads the file of the context given to getInstance; a missing file leaves no properties.
     */
    public static void loadProperty() {
        properties.clear();
        File file = new File(instance.context.getFilesDir(), FILE_NAME);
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
