// Stand-in for the VK SDK VKAccessTokenTracker.
package com.vk.sdk

abstract class VKAccessTokenTracker {
    abstract fun onVKAccessTokenChanged(oldToken: VKAccessToken?, newToken: VKAccessToken?)

    fun startTracking() {
        VKSdk.trackers.add(this)
    }
}
