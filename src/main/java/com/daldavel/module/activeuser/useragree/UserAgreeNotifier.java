package com.daldavel.module.activeuser.useragree;

/**
 * Told the result of the user agreement (terms) screen.
 */
public interface UserAgreeNotifier {
    void onUserAgreeResult(int statusCode);
}
