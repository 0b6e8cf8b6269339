/*
 * Reports a rejected duplicate setup by logging an error and giving any listener an in-progress
 * result, no auto sign-in, and null values.
 */
package com.galvivo.authv4

import android.util.Log
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal fun reportSetupInProgress(
    setupListener: AuthV4.AuthV4SetupListener?,
) {
    Log.e("Hive", "AuthV4 Setup is already in progress!")
    setupListener?.onAuthV4Setup(
        ResultAPI(
            ResultAPI.IN_PROGRESS,
            ResultAPI.Code.AuthV4InProgress,
            "AuthV4 Setup is already in progress!"
        ),
        false,
        null,
        null
    )
}
