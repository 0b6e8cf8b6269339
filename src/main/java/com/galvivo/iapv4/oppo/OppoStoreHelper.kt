package com.galvivo.iapv4.oppo

internal class OppoStoreHelper {

    /**
     * Looks up the SDK class by name, so a build without the OPPO SDK gets false here instead of
     * failing later when a store call is made.
     */
    internal fun checkOppoSDKAvailable(): Boolean {
        return try {
            Class.forName("com.nearme.game.sdk.GameCenterSDK")
            true
        } catch (e: Exception) {
            false
        }
    }
}
