// Stand-in for Huawei HMS Core's Status (com.huawei.hms:base), not served by Maven Central.
package com.huawei.hms.support.api.client

import android.app.Activity
import android.app.PendingIntent

/**
 * A status code and message, with the screen that can resolve it when there is one.
 */
class Status(val statusCode: Int, val statusMessage: String?, private val resolution: PendingIntent? = null) {

    fun hasResolution(): Boolean = resolution != null

    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        resolution?.let { activity.startIntentSenderForResult(it.intentSender, requestCode, null, 0, 0, 0) }
    }

    override fun toString() = "Status{statusCode=$statusCode, statusMessage=$statusMessage}"
}
