// Stand-in for the Facebook SDK's WebDialog theme setting (com.facebook:facebook-common, shrunk to com.facebook.c1), not served by Maven Central.
package com.facebook;

/** Keeps the theme that the SDK's dialogs would use. */
public final class c1 {
    private static volatile int theme;

    private c1() {
    }

    public static void a(int themeResId) {
        theme = themeResId;
    }

    public static int a() {
        return theme;
    }
}
