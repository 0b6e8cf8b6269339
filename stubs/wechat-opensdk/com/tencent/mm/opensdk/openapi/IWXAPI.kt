// Stand-in for the WeChat open SDK IWXAPI.
package com.tencent.mm.opensdk.openapi

import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq

/**
 * Lacks many methods of WeChat's IWXAPI.
 */
interface IWXAPI {
    val isWXAppInstalled: Boolean

    val wxAppSupportAPI: Int

    fun registerApp(appId: String): Boolean

    fun sendReq(req: BaseReq): Boolean

    fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler): Boolean
}
