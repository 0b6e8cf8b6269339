// Stand-in for the VK SDK VKAccessToken.
package com.vk.sdk

class VKAccessToken internal constructor(
    @JvmField val accessToken: String?,
    @JvmField val userId: String,
    @JvmField val scopes: List<String>
) {
    companion object {
        /** The token of the current session, or null. */
        @JvmStatic
        fun currentToken(): VKAccessToken? = VKSdk.current
    }
}
