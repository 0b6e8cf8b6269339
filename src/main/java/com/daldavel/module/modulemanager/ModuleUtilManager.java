/*
 * Wraps the shared Property store behind a single instance created when the class loads. It logs
 * each call and rejects empty input before reading or writing.
 */
package com.daldavel.module.modulemanager;

import android.text.TextUtils;

import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.base.Property;

public class ModuleUtilManager {
    private final static String LOG_TAG = "ModuleUtilManager";
    public static ModuleUtilManager moduleUtilManager = new ModuleUtilManager();

    private ModuleUtilManager() {}

    public static ModuleUtilManager getInstance() {
        return moduleUtilManager;
    }

    public String getProperty(String key) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getProperty");
        // A null or empty key returns null without touching the store.
        if (TextUtils.isEmpty(key)) {
            LoggerImpl.INSTANCE.i(LOG_TAG,"getProperty, key is empty (not loaded)");
            return null;
        }
        return Property.Companion.getINSTANCE().getValue(key);
    }

    public void setProperty(String key, String value) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setProperty");
        // A null or empty key or value returns early, so the write below only receives non-empty
        // strings.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "setProperty, key or value is empty (not saved)");
            return;
        }
        Property.Companion.getINSTANCE().setValue(key, value, Property.PropertySaveOption.SaveEmptyString);
    }

}
