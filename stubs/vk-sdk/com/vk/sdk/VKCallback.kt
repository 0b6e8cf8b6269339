// Stand-in for the VK SDK VKCallback.
package com.vk.sdk

import com.vk.sdk.api.VKError

interface VKCallback<RESULT> {
    fun onResult(res: RESULT)

    fun onError(error: VKError)
}
