/*
 * Shows an adult-confirmation dialog when the host activity is created, logs the dialog's result
 * and passes it to the caller's listener, then finishes the activity. On destroy, the dialog is
 * dismissed only when isCalledFinish is not set.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AdultConfirmDialog
import com.galvivo.ui.OnActivityLifecycle

internal class AdultConfirmLifecycle(
    private val localPlayerInfo: AuthV4.PlayerInfo,
    fApiName: String,
    private val listener: AuthV4.AuthV4AdultConfirmListener
) : OnActivityLifecycle() {

    private val fApiName = fApiName
    /**
     * Assigned in onCreate and read in onDestroy, so onCreate must run first or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialog: AdultConfirmDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = AdultConfirmDialog(activity, localPlayerInfo, object : Auth.AuthAdultConfirmListener {
            override fun onAuthAdultConfirm(result: ResultAPI) {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4AdultConfirm(result)
                activity.finish()
            }
        })
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
