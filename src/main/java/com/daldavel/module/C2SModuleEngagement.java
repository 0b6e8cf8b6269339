package com.daldavel.module;

import android.util.Log;

/**
 * The engagement part of the bridge, made by C2SModuleSocial.Initialize. Its log follows the
 * "showLog" argument given there.
 */
public class C2SModuleEngagement {
    private static final String TAG = "C2SModuleEngagement";
    private static boolean isLogged = false;

    public C2SModuleEngagement() {
        if (isLogged) {
            Log.i(TAG, "engagement module created");
        }
    }

    public static void setLogged(boolean logged) {
        isLogged = logged;
    }
}
