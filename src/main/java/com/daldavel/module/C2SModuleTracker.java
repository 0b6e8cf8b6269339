package com.daldavel.module;

import com.galvivo.analytics.AnalyticsImpl;

import java.util.Map;

/**
 * Tracking settings from the "Tracking" argument of C2SModuleSocial.Initialize. Each boolean entry
 * turns the analytics provider of that name on or off, for example {"Adjust": false}; the name is
 * matched without regard to case.
 */
public class C2SModuleTracker {
    public C2SModuleTracker(C2SModuleArgument trackingArg) {
        for (Map.Entry<String, Object> entry : trackingArg.entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                AnalyticsImpl.INSTANCE.setEnableProvider(entry.getKey(), (Boolean) entry.getValue());
            }
        }
    }
}
