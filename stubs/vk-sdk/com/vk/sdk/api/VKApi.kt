// Stand-in for the VK SDK VKApi method groups used here.
package com.vk.sdk.api

object VKApi {
    class Group internal constructor(private val name: String) {
        fun get(params: VKParameters): VKRequest = VKRequest("$name.get", params)
    }

    @JvmStatic
    fun users(): Group = Group("users")

    @JvmStatic
    fun friends(): Group = Group("friends")
}
