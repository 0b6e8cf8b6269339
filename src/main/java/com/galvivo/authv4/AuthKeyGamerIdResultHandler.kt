/*
 * Finishes an auth-key sign-in once a gamer-id check has returned. A failed check goes straight to
 * AuthV4Impl.onSignInFinish. A success that needs no UI continues to internalCustomSignInProvider
 * with an empty player. A success that needs UI launches HiveUiActivity, and its lifecycle object
 * builds an AuthV4GamerIdDialog that loads url with post data made from an empty user id and the
 * signature. The dialog's dismiss callback picks the next step and finishes the host activity. The
 * pause, resume and destroy hooks all use the dialog that onCreate builds, so they depend on
 * onCreate running first.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

/**
 * Used as a four-argument function value whose arguments are the check result, a UI-required flag,
 * a signature and a url; the auth key, API name and listener are fixed when it is built.
 */
internal class AuthKeyGamerIdResultHandler(
    private val authKey: String,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : (ResultAPI, Boolean, String, String) -> Unit {

    override fun invoke(resultApi: ResultAPI, requireUi: Boolean, signature: String, url: String) {
        if (resultApi.isSuccess) {
            if (requireUi) {
                HiveUiActivity.launch(
                    HiveActivity.recentActivity,
                    Intent().apply {
                        putExtra("hive_ui_clear_background", true)
                    },
                    object : OnActivityLifecycle() {

                        // Assigned only in onCreate; touching a Kotlin lateinit property before
                        // that throws UninitializedPropertyAccessException.
                        lateinit var dialog: AuthV4GamerIdDialog

                        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                            super.onCreate(activity, savedInstanceState)
                            val gamerIdWebViewPostData: JSONObject =
                                AuthV4Network.getGamerIdWebViewPostData("", signature)

                            dialog = AuthV4GamerIdDialog(
                                activity,
                                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen,
                                url,
                                gamerIdWebViewPostData,
                                object : AuthV4GamerIdDialog.DismissListener {
                                    override fun onDismiss(resultAPI: ResultAPI, player: String) {
                                        // Keeps only errorCode, code and message from the dialog's
                                        // result, and this copy is used only on the failure
                                        // branch.
                                        val api: ResultAPI = ResultAPI(resultAPI.errorCode, resultAPI.code, resultAPI.message)
                                        if (resultAPI.isSuccess) {
                                            // On success the player string reported by the dialog
                                            // goes into the custom sign-in together with the
                                            // stored auth key.
                                            AuthV4Impl.internalCustomSignInProvider(
                                                authKey,
                                                player,
                                                fApiName,
                                                listener
                                            )
                                        } else {
                                            AuthV4Impl.onSignInFinish(api, null, fApiName, listener)
                                        }
                                        // Runs after either branch, so the host activity closes
                                        // however the dialog ends.
                                        activity.finish()
                                    }
                                }
                            )
                            dialog.show()
                        }

                        override fun onDestroy(activity: Activity) {
                            // The dialog is dismissed here only when isCalledFinish is false, so a
                            // dialog that is still showing is not left behind when the activity is
                            // destroyed.
                            if (!isCalledFinish) {
                                dialog.dismiss()
                            }
                            super.onDestroy(activity)
                        }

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
                // Without UI there is no dialog to supply a player, so an empty string is passed
                // in its place.
                AuthV4Impl.internalCustomSignInProvider(authKey, "", fApiName, listener)
            }
        } else {
            AuthV4Impl.onSignInFinish(resultApi, null, fApiName, listener)
        }
    }
}
