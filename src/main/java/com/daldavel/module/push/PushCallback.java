package com.daldavel.module.push;

/**
 * Told of received remote (GCM) and local pushes, with the two values PushImpl reports for each.
 */
public interface PushCallback {
    void onReceivedGCMPush(int pushId, int pushStatusCode);
    void onReceivedLocalPush(int pushId, int pushStatusCode);
}
