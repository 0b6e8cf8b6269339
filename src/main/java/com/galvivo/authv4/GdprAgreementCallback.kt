/*
 * Handles the policy lookup that can come before sign-in. When the server reports a policy with a
 * non-blank URL, it opens a web view dialog inside a HiveUiActivity, posting the IdP user id as
 * JSON. It runs the continuation callback once the page closes or fails to load. In every other
 * case, including a failed request or a JSON error, the callback runs at once.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.authv4.GetPolicy
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

internal class GdprAgreementCallback(private val callback: () -> Unit) : (ResultAPI, GetPolicy) -> Unit {

  override fun invoke(resultApi: ResultAPI, getPolicy: GetPolicy) {
    if (resultApi.isSuccess && getPolicy.response.isPolicy && getPolicy.response.url.isNotBlank()) {
      val jsonObject = JSONObject().putCI()
      try {
        jsonObject.put(HiveKeys.KEY_uid, getPolicy.response.idpUserId)
      } catch (e: Exception) {
        // If the id cannot be written, sign-in goes on without showing the policy page.
        LoggerImpl.w(AuthV4.TAG, "[signIn] invalid post data. $e")
        callback()
        return
      }

      val postData = jsonObject.toString()

      HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
        // Assigned only in onCreate, while onDestroy reads it, so onDestroy relies on onCreate
        // having run first.
        lateinit var dialog: AuthV4WebViewDialog

        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
          super.onCreate(activity, savedInstanceState)
          dialog = AuthV4WebViewDialog(activity, getPolicy.response.url, postData,
            null, null,
            AuthV4WebViewDialog.CloseButtonType.TYPE_THEME,
            object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
              override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                LoggerImpl.dL(
                  AuthV4.TAG,
                  "[signIn] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
                )
                LoggerImpl.dR(
                  AuthV4.TAG,
                  "[signIn] webView Error : errorCode : $errorCode decsription : $description"
                )
                // Both the error path and the normal close path run callback before finishing the
                // host activity, so sign-in resumes in either case.
                callback()
                activity.finish()
              }

              override fun onWebViewFinish(select: String?) {
                LoggerImpl.d(AuthV4.TAG, "signIn scheme: $select")
                callback()
                activity.finish()
              }
            })
          dialog.show()
        }

        override fun onDestroy(activity: Activity) {
          // The dialog is dismissed here only when the activity goes away without a finish
          // recorded in isCalledFinish, and callback is not run on this path.
          if (isCalledFinish.not()) {
            dialog.dismiss()
          }
          super.onDestroy(activity)
        }
      })
    } else {
      callback()
    }
  }
}
