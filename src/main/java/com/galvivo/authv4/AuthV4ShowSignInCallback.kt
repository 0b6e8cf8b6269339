/*
 * Opens the IdP sign-in web dialog when its host activity is created, with a normal close button
 * and a listener built from the API name, the caller's listener and the activity. When the
 * activity is destroyed, the dialog is dismissed unless finish has already been recorded.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4
import com.galvivo.ui.OnActivityLifecycle

class AuthV4ShowSignInCallback(
    private val postData: String,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : OnActivityLifecycle() {
    lateinit var dialog: AuthV4WebViewDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // onDestroy reads this lateinit field, so onCreate must run first, or the access throws.
        dialog = AuthV4WebViewDialog(
            activity,
            UrlManager.AuthV4.viewIdp,
            postData,
            "hive",
            "signin",
            AuthV4WebViewDialog.CloseButtonType.TYPE_NORMAL,
            SignInDialogListener(fApiName, listener, activity)
        )
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The dismiss is skipped once isCalledFinish is set.
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
