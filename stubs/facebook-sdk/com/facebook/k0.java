// Stand-in for the Facebook SDK's FacebookSdk (com.facebook:facebook-core, shrunk to com.facebook.k0), not served by Maven Central.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Holds the SDK settings and the application context. Initialising only records the context and
 * reports back; nothing is fetched from Facebook.
 */
public final class k0 {
    /** Called once sdkInitialize (a(Context, b)) has finished. */
    public interface b {
        void onInitialized();
    }

    private static volatile Context context;
    private static volatile boolean initialized;
    private static volatile boolean autoInitEnabled;
    private static volatile boolean autoLogAppEventsEnabled;
    private static volatile boolean advertiserIdCollectionEnabled;
    private static volatile boolean fullyInitialized;
    private static volatile Executor executor;

    private k0() {
    }

    /** Whether auto initialisation is on. */
    public static boolean f() {
        return autoInitEnabled;
    }

    /** Turns auto initialisation on or off. */
    public static void l(boolean enabled) {
        autoInitEnabled = enabled;
    }

    /** Marks the SDK fully initialised (app events may be sent). */
    public static void a() {
        fullyInitialized = true;
    }

    /** Whether app events are logged automatically. */
    public static boolean g() {
        return autoLogAppEventsEnabled;
    }

    public static void m(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    /** Whether the advertiser id may be collected. */
    public static boolean b() {
        return advertiserIdCollectionEnabled;
    }

    public static void k(boolean enabled) {
        advertiserIdCollectionEnabled = enabled;
    }

    /** Whether sdkInitialize has run. */
    public static boolean t() {
        return initialized;
    }

    /** Sets the executor that background work of the SDK runs on. */
    public static void a(Executor newExecutor) {
        executor = newExecutor;
    }

    /** sdkInitialize: keeps the application context and calls the callback at once. */
    public static void a(Context appContext, b callback) {
        if (appContext != null) {
            context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        }
        initialized = true;
        if (callback != null) {
            callback.onInitialized();
        }
    }

    /**
     * The Facebook app id from the manifest meta-data "com.facebook.sdk.ApplicationId", null when
     * it is not set or the SDK has no context yet.
     */
    public static String d() {
        Context ctx = context;
        if (ctx == null) {
            return null;
        }
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object id = metaData == null ? null : metaData.get("com.facebook.sdk.ApplicationId");
            return id == null ? null : id.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The SDK version, reported as the stand-in's own. */
    public static String q() {
        return "stand-in";
    }

    static Context context() {
        return context;
    }

    static Executor executor() {
        Executor current = executor;
        if (current == null) {
            synchronized (k0.class) {
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                }
                current = executor;
            }
        }
        return current;
    }
}
