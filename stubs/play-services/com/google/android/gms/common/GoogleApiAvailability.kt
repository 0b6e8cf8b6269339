// Stand-in for the Play services GoogleApiAvailability: the stand-in services are always there.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context

class GoogleApiAvailability private constructor() {

    /** The services of this stand-in run in the app's process, so they are always available. */
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    fun getErrorString(errorCode: Int): String = when (errorCode) {
        ConnectionResult.SUCCESS -> "SUCCESS"
        ConnectionResult.SERVICE_MISSING -> "SERVICE_MISSING"
        ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "SERVICE_VERSION_UPDATE_REQUIRED"
        ConnectionResult.SERVICE_DISABLED -> "SERVICE_DISABLED"
        ConnectionResult.SIGN_IN_REQUIRED -> "SIGN_IN_REQUIRED"
        ConnectionResult.SERVICE_INVALID -> "SERVICE_INVALID"
        ConnectionResult.SERVICE_UPDATING -> "SERVICE_UPDATING"
        else -> "UNKNOWN_ERROR_CODE($errorCode)"
    }

    /** A dialog naming the error, or null for SUCCESS. */
    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog? =
        if (errorCode == ConnectionResult.SUCCESS) null
        else AlertDialog.Builder(activity).setMessage(getErrorString(errorCode)).create()

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
