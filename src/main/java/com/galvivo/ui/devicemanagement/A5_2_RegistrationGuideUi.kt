/*
 * Shows the registration date and the registered device name once registration is done. Both
 * arrive as SpannableStringBuilder, so any styling they carry is kept, and they are set once in
 * onCreate before refresh.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.widget.TextView
import com.galvivo.ui.R

/**
 * 기기 등록 완료 안내 화면 (등록일과 등록된 기기 이름을 표시).
 */
class A5_2_RegistrationGuideUi(parentActivity: Activity, private val dateOfRegistrationText: SpannableStringBuilder, private val deviceNameText: SpannableStringBuilder) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a5_2_registration_guide) {

    private var dateOfRegistration: TextView? = null
    private var registeredDeviceName: TextView? = null

    /**
     * Nothing here responds to input; the screen only fills its two text views.
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        dateOfRegistration = activity.findViewById<TextView>(R.id.hive_device_management_date_of_registration_content).apply {
            text = dateOfRegistrationText
        }

        registeredDeviceName = activity.findViewById<TextView>(R.id.hive_device_management_registered_device_name_content).apply {
            text = deviceNameText
        }

        refresh()
    }
}
