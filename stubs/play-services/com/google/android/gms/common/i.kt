// Stand-in for the Play services GooglePlayServicesUtil error dialog (shrunk name i).
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface

object i {
    /** A dialog that names the error; cancelling it reaches the cancel listener. */
    @JvmStatic
    fun a(errorCode: Int, activity: Activity, requestCode: Int, cancelListener: DialogInterface.OnCancelListener?): Dialog =
        AlertDialog.Builder(activity)
            .setMessage(GoogleApiAvailability.getInstance().getErrorString(errorCode))
            .setOnCancelListener(cancelListener)
            .create()
}
