package com.daldavel.module.internal.sns;

import android.util.Log;

import com.daldavel.module.C2SModuleSns;

/**
 * Makes the sns module. The hub implementation is looked up by name, so a build without it gets
 * null and C2SModuleSocial.Initialize reports the sns lib as missing.
 */
public class C2SModuleSnsFactory {
    private static final String SNS_HUB_CLASS = "com.daldavel.module.internal.sns.hub.C2SModuleSnsHub";

    public static C2SModuleSns create() {
        try {
            return (C2SModuleSns) Class.forName(SNS_HUB_CLASS).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Log.e("C2SModuleSnsFactory", "sns module not created: " + e);
            return null;
        }
    }
}
