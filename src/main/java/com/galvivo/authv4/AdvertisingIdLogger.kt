/*
 * Logs the advertising ID and the setup API call, and applies setup-time side effects along the
 * way: remote logging validation against the most recent activity and, when configured, enabling
 * storage permission requests.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.base.Android
import com.galvivo.permission.CheckPermission

internal fun logAdvertisingId(setupListener: AuthV4.AuthV4SetupListener?) {
    // A null ID is not treated as an error: the builder substitutes a fixed message, so the debug
    // log always has a body.
    val adid = Android.getAdvertisingId()
    val advertisingIdout = StringBuilder()
        .append("\n=== Advertising ID in setup ===\n")
        .append(adid ?: "It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()")
        .append("\n=== Advertising ID ===\n\n")
    LoggerImpl.d(advertisingIdout.toString())

    RemoteLoggerV2.remoteLoggingValidation(HiveActivity.recentActivity)

    // Comparing with true makes a missing map entry (null) behave like false, so storage requests
    // are enabled only when SDWRITE is explicitly set.
    if (Configuration.permissions[Configuration.HIVEPermissionType.SDWRITE] == true) {
        CheckPermission.setEnableRequestStoragePermission()
    }

    LoggerImpl.i(
        AuthV4.TAG, String.format(
            "[API_CALL] ===  %s ===\nlistener = %s",
            "AuthV4.setup()",
            setupListener
        )
    )
}
