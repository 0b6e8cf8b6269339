/*
 * Finishes a provider sign-in once a gamer-id check has returned. A failed check is reported
 * through onSignInFinish. A success without UI calls internalSignInProvider with the provider's
 * current token and an empty player. A success that needs UI launches HiveUiActivity, and its
 * lifecycle object builds an AuthV4GamerIdDialog whose post data carries the provider's user id
 * and the signature. When the dialog is dismissed, the sign-in either continues with the returned
 * player or ends with the failure, and the host activity is then finished. Every other lifecycle
 * hook uses the dialog and token that onCreate sets up.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

/**
 * Invoked as a function value that takes the check result, a UI-required flag, a signature and the
 * url for the gamer-id page.
 */
internal class ProviderGamerIdResultHandler(
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : (ResultAPI, Boolean, String, String) -> Unit {

    /**
     * The provider's token as sign-in sends it; a null token becomes an empty string.
     */
    val providerUserToken: String
        get() = provider.userToken ?: ""

    /**
     * Every path ends in exactly one of internalSignInProvider or onSignInFinish. The UI path
     * reaches it only when the dialog is dismissed.
     */
    override fun invoke(resultApi: ResultAPI, requireUi: Boolean, signature: String, url: String) {
        if (resultApi.isSuccess) {
            if (requireUi) {
                HiveUiActivity.launch(
                    HiveActivity.recentActivity,
                    Intent().apply {
                        putExtra("hive_ui_clear_background", true)
                    },
                    object : OnActivityLifecycle() {

                        // Both properties are assigned in onCreate, and reading a lateinit
                        // property before that throws.
                        lateinit var dialog: AuthV4GamerIdDialog
                        // This local property shadows the class's providerUserToken getter inside
                        // the lifecycle object.
                        lateinit var providerUserToken: String

                        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                            super.onCreate(activity, savedInstanceState)
                            val gamerIdWebViewPostData: JSONObject =
                                AuthV4Network.getGamerIdWebViewPostData(provider.userId.orEmpty(), signature)
                            val userToken: String? = provider.userToken
                            // The token is captured when the activity is created, and that
                            // captured value is the one sent when the dialog later succeeds.
                            providerUserToken = userToken ?: ""

                            dialog = AuthV4GamerIdDialog(
                                activity,
                                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen,
                                url,
                                gamerIdWebViewPostData,
                                object : AuthV4GamerIdDialog.DismissListener {
                                    override fun onDismiss(resultAPI: ResultAPI, player: String) {
                                        // The failure branch uses only this copy, which keeps
                                        // errorCode, code and message.
                                        val api = ResultAPI(resultAPI.errorCode, resultAPI.code, resultAPI.message)
                                        if (resultAPI.isSuccess) {
                                            AuthV4Impl.internalSignInProvider(
                                                provider,
                                                providerUserToken,
                                                player,
                                                fApiName,
                                                listener
                                            )
                                        } else {
                                            AuthV4Impl.onSignInFinish(api, null, fApiName, listener)
                                        }
                                        // Runs after either branch, so the host activity always
                                        // closes once the dialog reports back.
                                        activity.finish()
                                    }
                                }
                            )
                            dialog.show()
                        }

                        override fun onDestroy(activity: Activity) {
                            // The dialog is dismissed on destroy only when isCalledFinish is
                            // false.
                            if (!isCalledFinish) {
                                dialog.dismiss()
                            }
                            super.onDestroy(activity)
                        }

                        // Forwards pause to the dialog before the base class runs, while onResume
                        // forwards to the dialog after the base class.
                        override fun onPause(activity: Activity) {
                            dialog.onPause()
                            super.onPause(activity)
                        }

                        override fun onResume(activity: Activity) {
                            super.onResume(activity)
                            dialog.onResume()
                        }
                    }
                )
            } else {
                // The token is read at call time, and a null token is sent as an empty string.
                val userToken: String? = provider.userToken
                AuthV4Impl.internalSignInProvider(
                    provider,
                    userToken ?: "",
                    "",
                    fApiName,
                    listener
                )
            }
        } else {
            AuthV4Impl.onSignInFinish(resultApi, null, fApiName, listener)
        }
    }
}
