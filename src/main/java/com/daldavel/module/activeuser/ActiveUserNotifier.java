package com.daldavel.module.activeuser;

/**
 * Told when ActiveUser has started: 0 when the device id was obtained, 1 otherwise.
 */
public interface ActiveUserNotifier {
    void onActiveUserResult(int statusCode);
}
