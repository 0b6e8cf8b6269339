// Stand-in for the WeChat open SDK WXAPIFactory: requests go to the WeChat app when it is
// installed, and its answers come back through the app's WXEntryActivity.
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp

object WXAPIFactory {
    private const val WECHAT_PACKAGE = "com.tencent.mm"
    private const val EXTRA_APP_ID = "wechat.appId"
    private const val EXTRA_CALLER = "wechat.callerPackage"
    private const val EXTRA_TYPE = "wechat.type"
    private const val EXTRA_ERR_CODE = "wechat.errCode"
    private const val EXTRA_ERR_STR = "wechat.errStr"
    private const val EXTRA_CODE = "wechat.code"
    private const val EXTRA_STATE = "wechat.state"
    private const val EXTRA_SCOPE = "wechat.scope"
    private const val EXTRA_PREPAY_ID = "wechat.prepayId"

    /**
     * checkSignature is ignored here, while the WeChat SDK uses it to check WeChat's signature.
     */
    @JvmStatic
    fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean): IWXAPI = Api(context.applicationContext ?: context, appId)

    @JvmStatic
    fun createWXAPI(context: Context, appId: String?): IWXAPI = createWXAPI(context, appId, false)

    private class Api(private val context: Context, private var appId: String?) : IWXAPI {

        private fun wechatVersion(): Int? = try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(WECHAT_PACKAGE, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

        override val isWXAppInstalled: Boolean
            get() = wechatVersion() != null

        override val wxAppSupportAPI: Int
            get() = wechatVersion() ?: 0

        // Only stores the id and returns true, while the SDK registers the app with WeChat.
        override fun registerApp(appId: String): Boolean {
            this.appId = appId
            return true
        }

        /**
         * Hands a login or payment request to the WeChat app; false when it is not installed, or
         * for a payment request with missing fields.
         */
        override fun sendReq(req: BaseReq): Boolean {
            val launch = context.packageManager.getLaunchIntentForPackage(WECHAT_PACKAGE) ?: return false
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_APP_ID, appId)
                .putExtra(EXTRA_CALLER, context.packageName)
                .putExtra(EXTRA_TYPE, req.getType())
            // Only login and payment requests go out; the SDK also sends sharing and other types.
            when (req) {
                is SendAuth.Req -> launch.putExtra(EXTRA_SCOPE, req.scope).putExtra(EXTRA_STATE, req.state)
                is PayReq -> if (req.checkArgs()) launch.putExtra(EXTRA_PREPAY_ID, req.prepayId) else return false
                else -> return false
            }
            context.startActivity(launch)
            return true
        }

        /** Passes a WeChat answer carried by the intent to the handler. */
        override fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler): Boolean {
            intent ?: return false
            // Only login and payment answers reach the handler, and onReq is never called, unlike
            // the SDK.
            val resp = when (intent.getIntExtra(EXTRA_TYPE, 0)) {
                SendAuth.TYPE -> SendAuth.Resp().apply {
                    code = intent.getStringExtra(EXTRA_CODE) ?: ""
                    state = intent.getStringExtra(EXTRA_STATE)
                }
                PayReq.TYPE -> PayResp().apply { prepayId = intent.getStringExtra(EXTRA_PREPAY_ID) }
                else -> return false
            }
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0)
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR)
            handler.onResp(resp)
            return true
        }
    }
}
