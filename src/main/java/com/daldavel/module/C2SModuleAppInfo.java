package com.daldavel.module;

/**
 * The app id the modules were initialized with: the given appId, or the package name without one.
 */
public class C2SModuleAppInfo {
    private static final C2SModuleAppInfo instance = new C2SModuleAppInfo();

    private String appId = null;

    private C2SModuleAppInfo() {}

    public static C2SModuleAppInfo getInstance() {
        return instance;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
