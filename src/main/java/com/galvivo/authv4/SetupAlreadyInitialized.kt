/*
 * Refuses V4 setup by logging an error and, if a listener is given, reporting NOT_SUPPORTED with
 * AuthV4OnRunningV1, false and two nulls.
 */
package com.galvivo.authv4

import android.util.Log
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal fun setupAlreadyInitialized(setupListener: AuthV4.AuthV4SetupListener?) {
    val msg: String = "Auth is already initialized. Please use Auth class."
    Log.e("Hive", msg)
    setupListener?.onAuthV4Setup(
        ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4OnRunningV1, msg),
        false,
        null,
        null
    )
}
