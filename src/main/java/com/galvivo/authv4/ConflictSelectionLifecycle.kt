/*
 * Runs the account-conflict selection web dialog inside an activity lifecycle and turns the user's
 * choice into a sign-in outcome. onCreate builds an AuthV4WebViewDialog for
 * UrlManager.AuthV4.viewSelectIdp with postData and shows it at once. Its listener parses the
 * returned scheme string. A chosen player id goes to AuthV4Impl.selectConflict. A cancel or blank
 * selection logs out the conflicting provider, clears AuthV4Impl.recentConflictPlayerInfo and
 * reports CANCELED. Every other outcome is reported as an error through AuthV4Impl.onSignInFinish.
 * onDestroy relies on onCreate having run, because it reads the lateinit dialog.
 */
package com.galvivo.authv4

import android.app.Activity
import android.net.Uri
import android.os.Bundle

import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.ui.OnActivityLifecycle

/**
 * postData is posted to the selection page, and conflictProviderType is the provider logged out
 * when the user backs out. fApiName tags the callback logs and every onSignInFinish call, and
 * listener receives the final result.
 */
class ConflictSelectionLifecycle(
    private val postData: String,
    private val conflictProviderType: AuthV4.ProviderType,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener
) : OnActivityLifecycle() {

    /**
     * Assigned only in onCreate, so reading it in onDestroy before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialog: AuthV4WebViewDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = AuthV4WebViewDialog(
            activity,
            UrlManager.AuthV4.viewSelectIdp,
            postData,
            "hive",
            "selectidp",
            AuthV4WebViewDialog.CloseButtonType.TYPE_NORMAL,
            object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
                // A page load failure becomes a NETWORK / AuthV4WebviewDialogError result. The dL
                // log and the callback log carry the failing URL, while the dR log omits it.
                override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                    val message = "[selectLogin] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
                    LoggerImpl.dL(AuthV4.TAG, message)
                    LoggerImpl.dR(
                        AuthV4.TAG, "[selectLogin] webView Error : " +
                                "errorCode : $errorCode decsription : $description"
                    )

                    val result = ResultAPI(
                        ResultAPI.NETWORK,
                        Code.AuthV4WebviewDialogError,
                        message
                    )
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                    AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                    // The activity hosting the dialog is closed right after the error is reported.
                    activity.finish()
                }

                override fun onWebViewFinish(select: String?) {
                    LoggerImpl.d(AuthV4.TAG, "selectLogin scheme: $select")
                    // A null, empty or whitespace-only selection counts as the user dismissing the
                    // page, so it takes the same logout-then-CANCELED route as an explicit cancel.
                    if (select.isNullOrBlank()) {
                        val provider = AuthV4ProviderAdapter.getInstance(conflictProviderType)
                        // With no adapter for the type, INVALID_PARAM is reported and the method
                        // returns here, so activity.finish() at the end of onWebViewFinish is not
                        // reached on this path.
                        if (provider == null) {
                            val message = "[selectLogin] this provider type is invalid. : $conflictProviderType"
                            LoggerImpl.w(AuthV4.TAG, message)

                            val result = ResultAPI(
                                ResultAPI.INVALID_PARAM,
                                Code.AuthV4InvalidProviderType,
                                message
                            )
                            AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                            return
                        }

                        // The logout result is only logged; whatever it is, the stored conflict
                        // info is cleared and the caller gets CANCELED. The activity.finish()
                        // below runs once logout() returns, without waiting for this listener.
                        provider.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
                            override fun onProviderLogoutListener(result: ResultAPI) {
                                LoggerImpl.w(AuthV4.TAG, "$conflictProviderType logout: $result")

                                AuthV4Impl.recentConflictPlayerInfo = null

                                val message = "[selectLogin] webView select error (canceled)"
                                LoggerImpl.w(AuthV4.TAG, message)
                                val result = ResultAPI(
                                    ResultAPI.CANCELED,
                                    Code.AuthV4CancelDialog,
                                    message
                                )
                                AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                            }
                        })
                    } else {
                        try {
                            // For example, a query of "?action=success&playerid=1024" calls
                            // selectConflict(1024L). A non-numeric playerid makes toLong() throw
                            // NumberFormatException, which is caught below and reported as
                            // RESPONSE_FAIL.
                            val uri = Uri.parse(select)

                            val action = uri.getQueryParameter("action")
                            if (action == "success") {
                                val playerid = uri.getQueryParameter("playerid")

                                if (playerid == null) {
                                    throw Exception("select player id is empty.")
                                }

                                // The in-progress flag is cleared before the hand-off. The
                                // listener is passed to selectConflict, and onSignInFinish is not
                                // called on this path.
                                AuthV4Impl.isInProgressSign = false
                                AuthV4Impl.selectConflict(playerid.toLong(), listener)
                            } else if (action == "cancel") {
                                val provider = AuthV4ProviderAdapter.getInstance(conflictProviderType)
                                if (provider == null) {
                                    val message = "[selectLogin] this provider type is invalid. : $conflictProviderType"
                                    LoggerImpl.w(AuthV4.TAG, message)

                                    val result = ResultAPI(
                                        ResultAPI.INVALID_PARAM,
                                        Code.AuthV4InvalidProviderType,
                                        message
                                    )
                                    AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                                    return
                                }

                                provider.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
                                    override fun onProviderLogoutListener(result: ResultAPI) {
                                        LoggerImpl.w(AuthV4.TAG, "$conflictProviderType logout: $result")

                                        AuthV4Impl.recentConflictPlayerInfo = null

                                        val message = "[selectLogin] webView scheme canceled"
                                        LoggerImpl.w(AuthV4.TAG, message)
                                        val result = ResultAPI(
                                            ResultAPI.CANCELED,
                                            Code.AuthV4CancelDialog,
                                            message
                                        )
                                        AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                                    }
                                })
                            } else {
                                val message = "[selectLogin] webView scheme (action) parse error: $action"
                                LoggerImpl.w(AuthV4.TAG, message)
                                val result = ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    Code.AuthV4InvalidSigninSelection,
                                    message
                                )
                                AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                            }

                        } catch (e: Exception) {
                            // This catches the missing-playerid exception, a bad number and any
                            // parse failure, and puts the raw select string in the message.
                            val message = "[selectLogin] webView scheme parse error: $select"
                            LoggerImpl.w(AuthV4.TAG, message)

                            val result = ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                Code.AuthV4InvalidSigninSelection,
                                message
                            )
                            AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
                        }
                    }

                    // Reached after every branch except the two early returns for an unknown
                    // provider type.
                    activity.finish()
                }
            }
        )

        dialog.show()
    }

    /**
     * The dialog is dismissed only when the inherited isCalledFinish flag is false.
     */
    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
