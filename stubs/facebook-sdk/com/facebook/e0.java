// Stand-in for the Facebook SDK's FacebookCallback (com.facebook:facebook-core, shrunk to com.facebook.e0), not served by Maven Central.
package com.facebook;

public interface e0<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(g0 error);
}
