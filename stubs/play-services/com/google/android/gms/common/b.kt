// Stand-in for the Play services ConnectionResult of a failed connect (shrunk name b).
package com.google.android.gms.common

import android.app.Activity
import android.content.Intent

class b(private val errorCode: Int, private val resolution: Intent?) {
    /** Whether starting the resolution can fix the failure. */
    fun Y(): Boolean = resolution != null

    /** The error code (see ConnectionResult). */
    fun V(): Int = errorCode

    /** Starts the resolution screen for a result. */
    fun a(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(resolution ?: throw IllegalStateException("no resolution"), requestCode)
    }

    override fun toString() = "ConnectionResult(errorCode=$errorCode, resolution=$resolution)"
}
