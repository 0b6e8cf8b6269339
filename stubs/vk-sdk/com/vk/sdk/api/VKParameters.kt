// Stand-in for the VK SDK VKParameters.
package com.vk.sdk.api

class VKParameters : HashMap<String, Any?>()
