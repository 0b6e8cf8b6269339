/*
 * The device list screen c1 acts as a hub: deletions and renames go straight to the server, its
 * active button opens the phone number change, and its cancel button opens the service
 * cancellation. The phone change and cancellation start by sending an SMS code to the registered
 * number and then hand it to C11 or A4_VerifyIdentity. The listener is the only shared state and
 * is cleared after the first call. Results come only from closing the list or from finishing a
 * cancellation.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.devicemanagement.C10_ChangeMobilePhoneNo1Ui
import com.galvivo.ui.devicemanagement.C1_DeviceManagementInfoUi
import com.galvivo.ui.devicemanagement.C7_ServiceCancellationGuideUi
import com.galvivo.ui.devicemanagement.C8_ServiceCancellationCompleteUi
import com.galvivo.ui.devicemanagement.model.DeviceInfo
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnManagementInfoListener

/**
 * The device list of the account: devices are deleted and renamed on the server as the screen
 * asks, the phone number can be changed (C10 to C14) and the service cancelled (C7, SMS code,
 * C8). Closing reports whether there is room for another device now; a cancelled service reports
 * true.
 */
class C1_DeviceManagementInfo(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val phoneCode: String,
    private val phoneNumber: String,
    deviceInfoList: List<DeviceInfo>,
    private val maxDeviceCount: Int,
    private var listener: ((Boolean) -> Unit)?
) {
    /**
     * The list is copied into a mutable list for the screen, which also gets
     * DeviceManagement.mySeq and maxDeviceCount.
     */
    val c1 = C1_DeviceManagementInfoUi(activity, "+$phoneCode $phoneNumber", deviceInfoList.toMutableList(), DeviceManagement.mySeq, maxDeviceCount)

    fun callback(isSuccess: Boolean) {
        listener?.invoke(isSuccess)
        listener = null
    }

    /**
     * Cancel or close ends only C10, so the list stays open and no result is sent.
     */
    private fun changePhoneNumber() {
        val c10 = C10_ChangeMobilePhoneNo1Ui(activity, "+$phoneCode $phoneNumber")
        c10.show(object : OnBaseButtonListener {
            override fun onActive(summit: Bundle?) {
                // The first code goes to the registered number; the next step verifies it.
                DeviceManagementNetwork.smsSend(account, null, null, "device/modify-user") {
                    // C11 starts even when the send failed, with a null signature; its result is
                    // discarded by the empty lambda.
                    C11_ChangeMobilePhoneNo2(activity, account, phoneCode, phoneNumber, if (it.isSuccess()) it.signature else null) {}.start()
                    c10.finish()
                }
            }

            override fun onCancel() {
                c10.finish()
            }

            override fun onClose() {
                c10.finish()
            }
        })
    }

    /**
     * Cancel or close on C7 ends only C7 and leaves the list open.
     */
    private fun cancelService() {
        val c7 = C7_ServiceCancellationGuideUi(activity)
        c7.show(object : OnBaseButtonListener {
            override fun onActive(summit: Bundle?) {
                DeviceManagementNetwork.smsSend(account, null, null, "device/delete-user") {
                    // false makes resends go to the registered number; with a null signature, A4
                    // shows an error instead of verifying.
                    A4_VerifyIdentity(activity, account, phoneCode, phoneNumber, "device/delete-user", if (it.isSuccess()) it.signature else null, false) { isSuccess, signature ->
                        if (isSuccess && signature != null) {
                            // When verification or deletion fails, no screen follows and no result
                            // is sent, and the list stays open.
                            DeviceManagementNetwork.deviceDeleteUser(account, signature) { response ->
                                if (response.isSuccess()) {
                                    val c8 = C8_ServiceCancellationCompleteUi(activity)
                                    c8.show(object : OnBaseButtonListener {
                                        // Every button of the completion screen ends the same way,
                                        // through done.
                                        override fun onActive(summit: Bundle?) = done(c8)
                                        override fun onCancel() = done(c8)
                                        override fun onClose() = done(c8)
                                    })
                                }
                            }
                        }
                    }.start()
                    c7.finish()
                }
            }

            override fun onCancel() {
                c7.finish()
            }

            override fun onClose() {
                c7.finish()
            }
        })
    }

    /**
     * The service is gone, so the device list closes with it.
     */
    private fun done(c8: C8_ServiceCancellationCompleteUi) {
        // The result is sent before the screens close, so the listener receives true even though
        // the list was never closed by its own button.
        callback(true)
        c8.finish()
        c1.finish()
    }

    fun start() {
        c1.show(object : OnManagementInfoListener {
            // The answers come on the request's thread; the list changes on the main thread, where it is drawn.
            override fun onDelete(deviceInfo: DeviceInfo) {
                DeviceManagementNetwork.deviceDelete(account, deviceInfo.seq) {
                    // A null error means success; otherwise the result code is passed as text, for
                    // example 5 becomes "5".
                    Handler(Looper.getMainLooper()).post { c1.setDelete(deviceInfo, if (it.isSuccess()) null else it.resultCode.toString()) }
                }
            }

            override fun onEdit(deviceInfo: DeviceInfo) {
                // The name sent is the one carried by deviceInfo, and the screen is told the
                // outcome in the same null-or-code form.
                DeviceManagementNetwork.deviceModify(account, deviceInfo.seq, deviceInfo.deviceName) {
                    Handler(Looper.getMainLooper()).post { c1.setChanged(deviceInfo, if (it.isSuccess()) null else it.resultCode.toString()) }
                }
            }

            override fun onActive(summit: Bundle?) {
                changePhoneNumber()
            }

            override fun onCancel() {
                cancelService()
            }

            override fun onClose() {
                // The count is read from the screen's list at close: with maxDeviceCount 3, two
                // devices report true and three report false.
                callback(c1.deviceInfoList.size < maxDeviceCount)
                c1.finish()
            }
        })
    }
}
