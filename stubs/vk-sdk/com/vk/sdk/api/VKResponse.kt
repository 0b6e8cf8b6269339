// Stand-in for the VK SDK VKResponse.
package com.vk.sdk.api

import org.json.JSONObject

class VKResponse internal constructor(@JvmField val request: VKRequest, @JvmField val json: JSONObject)
