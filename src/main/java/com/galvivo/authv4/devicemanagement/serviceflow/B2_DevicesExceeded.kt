/*
 * Tells the user that the account has reached its device limit. On confirm it moves on to device
 * management with the same account, phone and device data.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.os.Bundle
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.devicemanagement.B2_DevicesExceededGuideUi
import com.galvivo.ui.devicemanagement.model.DeviceInfo
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener

class B2_DevicesExceeded(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val phoneCode: String,
    private val phoneNumber: String,
    private val deviceInfoList: List<DeviceInfo>,
    private val maxDeviceCount: Int,
    private var listener: ((Boolean) -> Unit)?
) {
    /**
     * Reports once, then clears the listener.
     */
    fun callback(isSuccess: Boolean) {
        listener?.invoke(isSuccess)
        listener = null
    }

    fun start() {
        val b2 = B2_DevicesExceededGuideUi(activity)
        b2.show(object : OnBaseButtonListener {
            override fun onActive(summit: Bundle?) {
                // The listener is handed over unchanged, so C1_DeviceManagementInfo reports this
                // flow's outcome; callback is not called on this path.
                val info = C1_DeviceManagementInfo(activity, account, phoneCode, phoneNumber, deviceInfoList, maxDeviceCount, listener)
                info.start()
                b2.finish()
            }

            override fun onCancel() {
                // Leaving the notice reports failure.
                callback(false)
                b2.finish()
            }

            override fun onClose() {
                callback(false)
                b2.finish()
            }
        })
    }
}
