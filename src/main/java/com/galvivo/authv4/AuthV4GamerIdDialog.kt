package com.galvivo.authv4

import android.app.Activity
import android.net.Uri
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONObject

/**
 * Gamer id page of a provider sign-in, in the web view dialog. The page ends with a scheme such as
 * "hive://gamerid?player=..."; the chosen player goes to the listener with a success result.
 * Closing the dialog without a scheme reports a cancel, a page error a web view error. The dialog
 * window uses the translucent full-screen theme of the web view dialog, which is the themeResId
 * that callers pass.
 */
internal class AuthV4GamerIdDialog(
    activity: Activity,
    themeResId: Int,
    url: String,
    postData: JSONObject,
    dismissListener: DismissListener
) : AuthV4WebViewDialog(
    activity,
    url,
    postData.toString(),
    "hive",
    "gamerid",
    CloseButtonType.TYPE_NORMAL,
    object : AuthV4WebViewDialogListener {
        override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
            val message = "[gamerId] webView Error : errorCode : $errorCode decsription : $description"
            LoggerImpl.w(AuthV4.TAG, message)
            dismissListener.onDismiss(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4WebviewDialogError, message), "")
        }

        override fun onWebViewFinish(scheme: String?) {
            LoggerImpl.d(AuthV4.TAG, "[gamerId] scheme: $scheme")
            if (scheme.isNullOrBlank()) {
                dismissListener.onDismiss(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "[gamerId] canceled"), "")
            } else {
                dismissListener.onDismiss(ResultAPI(), Uri.parse(scheme).getQueryParameter("player") ?: "")
            }
        }
    }
) {
    interface DismissListener {
        fun onDismiss(resultAPI: ResultAPI, player: String)
    }
}
