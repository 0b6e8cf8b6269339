// Stand-in for the VK SDK VKError.
package com.vk.sdk.api

class VKError(@JvmField val errorCode: Int, @JvmField val errorMessage: String?, @JvmField val errorReason: String?) {
    companion object {
        const val VK_API_ERROR = -101
        const val VK_CANCELED = -102
    }

    override fun toString() = "VKError(errorCode=$errorCode, errorMessage=$errorMessage, errorReason=$errorReason)"
}
