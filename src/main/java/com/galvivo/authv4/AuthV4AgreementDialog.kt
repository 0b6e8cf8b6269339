package com.galvivo.authv4

import android.app.Activity
import android.net.Uri
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import org.json.JSONArray
import org.json.JSONObject

/**
 * The terms agreement page of setup, in the web view dialog. The page of the first agreement with
 * a url to show is loaded; the whole list goes along in the post data. The page ends with a scheme
 * such as "hive://agreement?action=agree&message=...": agreeing passes the list and the message
 * (the JSON of the page's script) to the listener, and the shown agreement keeps the scheme when it
 * had none. "action=deny", closing the dialog and page errors are reported as a deny. A list with
 * nothing to show is agreed at once, without a page.
 */
class AuthV4AgreementDialog(
    activity: Activity,
    private val agreementList: ArrayList<AuthV4Impl.Agreement>,
    private val listener: AuthV4AgreementDialogListener
) : AuthV4WebViewDialog(
    activity,
    shownAgreement(agreementList)?.url ?: "",
    postData(agreementList),
    "hive",
    "agreement",
    CloseButtonType.TYPE_NONE,
    object : AuthV4WebViewDialogListener {
        override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
            val message = "[agreement] webView Error : errorCode : $errorCode decsription : $description"
            LoggerImpl.w(AuthV4.TAG, message)
            listener.onAgreementDeny(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4WebviewDialogError, message))
        }

        override fun onWebViewFinish(scheme: String?) {
            LoggerImpl.d(AuthV4.TAG, "[agreement] scheme: $scheme")
            val uri = scheme?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
            if (uri == null || uri.getQueryParameter("action") == "deny") {
                listener.onAgreementDeny(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "[agreement] denied"))
            } else {
                shownAgreement(agreementList)?.let { if (it.scheme.isNullOrBlank()) it.scheme = scheme }
                listener.onAgreementFinish(agreementList, uri.getQueryParameter("message") ?: "")
            }
        }
    }
) {
    interface AuthV4AgreementDialogListener {
        fun onAgreementFinish(agreementList: ArrayList<AuthV4Impl.Agreement>, jsMessage: String)
        fun onAgreementDeny(resultAPI: ResultAPI)
    }

    override fun show() {
        if (shownAgreement(agreementList) == null) {
            listener.onAgreementFinish(agreementList, "")
        } else {
            super.show()
        }
    }

    private companion object {
        fun shownAgreement(list: List<AuthV4Impl.Agreement>) = list.firstOrNull { it.show && !it.url.isNullOrBlank() }

        fun postData(list: List<AuthV4Impl.Agreement>): String {
            val agreements = JSONArray()
            for (agreement in list) {
                agreements.put(JSONObject()
                    .put(HiveKeys.KEY_type, agreement.type)
                    .put(HiveKeys.KEY_country, agreement.country)
                    .put("view_mode", agreement.VIEWMODE?.value)
                    .put(HiveKeys.KEY_version, agreement.version)
                    .put("group_code", agreement.groupCode)
                    .put("url", agreement.url))
            }
            return JSONObject().putCI()
                .put(HiveKeys.KEY_appid, ConfigurationImpl.getAppId())
                .put(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
                .put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
                .put(HiveKeys.KEY_agreement, agreements)
                .toString()
        }
    }
}
