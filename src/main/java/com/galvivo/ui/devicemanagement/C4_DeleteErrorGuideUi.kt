/*
 * Shows the delete error layout and writes the supplied error code into its text view inside
 * square brackets, then refreshes through the base class.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.galvivo.ui.R

class C4_DeleteErrorGuideUi(parentActivity: Activity, private val errorCodeText: String) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c4_delete_error_guide) {

    private var errorCode: TextView? = null

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        errorCode = activity.findViewById<TextView>(R.id.hive_device_management_error_code).apply {
            // For example, an errorCodeText of "500" is displayed as "[500]".
            text = "[${errorCodeText}]"
        }

        refresh()
    }
}
