/*
 * Shows an error code and a customer-support control. Tapping the control posts
 * onContactCustomerSupport to an OnErrorGuideListener, and the screen can only be opened through
 * the typed show overload.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.prilerex.hivecore.Logger
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnErrorGuideListener
import com.galvivo.ui.effect.setVisibleEffect

/**
 * 에러가 발생하였습니다.
 * 계속해서 발생 시 고객센터로 연락바랍니다.
 */
class A6_ErrorGuideUi(parentActivity: Activity, private val errorCodeText: String) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a6_error_guide) {

    private var errorCode: TextView? = null
    private var customerSupport: TextView? = null

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // The code is wrapped in brackets, so errorCodeText "42" is shown as "[42]".
        errorCode = activity.findViewById<TextView>(R.id.hive_device_management_error_code).apply { text = "[$errorCodeText]" }

        customerSupport = activity.findViewById<TextView>(R.id.hive_device_management_contact_customer_support).apply {
            setVisibleEffect(1.0f, 0.8f) {
                Logger.d("[DeviceManagement] ${tag} - customerSupport()")
                onContactCustomerSupport()
            }
        }

        refresh()
    }

    fun onContactCustomerSupport() {
        // The safe cast makes this a no-op when the listener is not an OnErrorGuideListener, and
        // posting runs the call after the current UI work.
        Handler(Looper.getMainLooper()).post { (listener as? OnErrorGuideListener)?.onContactCustomerSupport() }
    }

    fun show(listener: OnErrorGuideListener) {
        super.show(listener)
    }

    /**
     * Emptied, so opening the screen with a plain OnBaseButtonListener does nothing and only the
     * typed overload above shows it.
     */
    override fun show(listener: OnBaseButtonListener?) {}

}
