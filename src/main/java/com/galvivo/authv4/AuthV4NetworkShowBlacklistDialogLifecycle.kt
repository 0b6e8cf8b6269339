/*
 * Ties a blacklist maintenance dialog to an activity's lifecycle. When the activity is created,
 * the dialog is built with a dismiss listener that carries the blacklist info, the maintenance
 * listener and the result, and is shown at once.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.ui.OnActivityLifecycle

class AuthV4NetworkShowBlacklistDialogLifecycle(
    private val blacklistInfo: AuthV4Impl.AuthV4MaintenanceInfoInternal,
    private val listener: AuthV4.AuthV4MaintenanceListener,
    private val resultApi: ResultAPI
) : OnActivityLifecycle() {
    lateinit var dialog: MaintenanceDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        dialog =
                MaintenanceDialog(
                    activity,
                    blacklistInfo,
                    AuthV4NetworkShowBlacklistDialogListener(activity, blacklistInfo, listener, resultApi)
                )

        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // The dialog is dismissed only when isCalledFinish is false. onCreate must have run first,
        // because dialog is lateinit and reading it unset throws.
        if (!isCalledFinish) {
            dialog.dismiss()
        }

        super.onDestroy(activity)
    }
}
