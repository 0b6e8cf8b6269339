/*
 * Registers a device that the server does not know yet, after the user proves their identity by
 * SMS. start() shows a notice. Confirming asks the server to send a code for "device/add" and
 * passes the returned signature to A4_VerifyIdentity. With the signature that step yields, the
 * flow adds the device and shows the same confirmation as the name-screen registration. A result
 * code of 3005 shows a limit guide, and other failures show an error guide. All branches end in
 * callback, so the listener hears only one outcome.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import com.prilerex.hivecore.HiveContext
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.devicemanagement.A5_2_RegistrationGuideUi
import com.galvivo.ui.devicemanagement.A6_ErrorGuideUi
import com.galvivo.ui.devicemanagement.B1_NotRegisteredGuideUi
import com.galvivo.ui.devicemanagement.B3_VerificationCodeLimitErrorGuideUi
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnErrorGuideListener
import java.util.Date

class B1_NotRegisteredDevice(
    val activity: Activity,
    val account: HiveLifecycle.HiveAccount,
    private val phoneCode: String,
    private val phoneNumber: String,
    private var listener: ((Boolean) -> Unit)?
) {
    /**
     * Created with the flow and closed by smsSend once the SMS request answers, or by cancel and
     * close in start.
     */
    val b1 = B1_NotRegisteredGuideUi(activity)

    /**
     * Passes the outcome on and clears the listener, so later calls from other buttons are
     * ignored.
     */
    fun callback(isSuccess: Boolean) {
        listener?.invoke(isSuccess)
        listener = null
    }

    /**
     * The guide reports true for confirm or cancel and false for close; the support button opens a
     * browser view without closing it.
     */
    fun error(errorCode: String, listener: (Boolean) -> Unit) {
        val errorGuideUi = A6_ErrorGuideUi(activity, errorCode)
        errorGuideUi.show(object: OnErrorGuideListener {
            override fun onActive(summit: Bundle?) {
                listener.invoke(true)
                errorGuideUi.finish()
            }

            override fun onCancel() {
                listener.invoke(true)
                errorGuideUi.finish()
            }

            override fun onClose() {
                listener.invoke(false)
                errorGuideUi.finish()
            }

            override fun onContactCustomerSupport() {
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(UrlManager.WithHive.customerAsk))
                webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivityCatching(webIntent)
            }
        })
    }

    /**
     * Requests a verification code for the "device/add" purpose and branches on the response:
     * success continues to identity verification, 3005 shows the limit guide, and anything else
     * shows the error guide.
     */
    private fun smsSend() {
        DeviceManagementNetwork.smsSend(account, null, null, "device/add") { smsResponse ->
            when {
                smsResponse.isSuccess() -> {
                    // Verification gets the phone data from construction and the signature from
                    // the SMS response; its own callback returns a new signature, which is used
                    // for registration.
                    A4_VerifyIdentity(
                        activity,
                        account,
                        phoneCode,
                        phoneNumber,
                        "device/add",
                        smsResponse.signature,
                        false,
                        { isSuccess, signature ->
                            if (isSuccess && signature != null) {
                                // The user is not asked for a name here: it is the device model,
                                // or "Android" plus the OS version when the model is unknown.
                                val deviceName = Android.getDeviceModel() ?: "Android ${Android.getOSVersion()}"
                                DeviceManagementNetwork.deviceAdd(account, signature, DeviceManagement.key, deviceName) {
                                    if (it.isSuccess()) {
                                        // A blank sequence from the server is stored as no sequence
                                        DeviceManagement.mySeq = if (it.seq.isBlank()) null else it.seq
                                        val registerDate = DeviceManagement.getHiveLocaleDateFormat(HiveContext.getResourceContext())
                                            .format(Date())

                                        // The text before the inserted value is shown in bold
                                        val title = SpannableStringBuilder().also {
                                            val text = HiveContext.getResourceContext().getString(com.galvivo.ui.R.string.hive_device_management_153_1, registerDate)
                                            it.append(text)
                                            // Bold covers the text minus the trailing date, so the
                                            // date has to end the string; a 25-character text with
                                            // a 10-character date bolds characters 0 to 14.
                                            it.setSpan(StyleSpan(Typeface.BOLD), 0, text.length - registerDate.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                        }
                                        val createDeviceName = SpannableStringBuilder().also {
                                            val text = HiveContext.getResourceContext().getString(com.galvivo.ui.R.string.hive_device_management_154_1, deviceName)
                                            it.append(text)
                                            it.setSpan(StyleSpan(Typeface.BOLD), 0, text.length - deviceName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                        }

                                        val registrationGuideUi = A5_2_RegistrationGuideUi(activity, title, createDeviceName)
                                        registrationGuideUi.show(object: OnBaseButtonListener {
                                            override fun onActive(summit: Bundle?) {
                                                // All buttons report success, because the device has
                                                // already been added.
                                                callback(true)
                                                registrationGuideUi.finish()
                                            }

                                            override fun onCancel() {
                                                callback(true)
                                                registrationGuideUi.finish()
                                            }

                                            override fun onClose() {
                                                callback(true)
                                                registrationGuideUi.finish()
                                            }
                                        })
                                    } else {
                                        // The guide's own result is not used; the flow reports
                                        // failure in every case.
                                        error(it.resultCode.toString()) { isSuccess ->
                                            callback(false)
                                        }
                                    }
                                }
                            } else {
                                // Failed verification, or success without a signature, ends the
                                // flow without registering.
                                callback(false)
                            }
                        }
                    ).start()
                }
                smsResponse.resultCode == 3005 -> { // 인증번호 인증 초과
                    val limitErrorGuideUi = B3_VerificationCodeLimitErrorGuideUi(activity)
                    // Every button on the limit guide reports failure.
                    limitErrorGuideUi.show(object: OnBaseButtonListener {
                        override fun onActive(summit: Bundle?) {
                            callback(false)
                            limitErrorGuideUi.finish()
                        }

                        override fun onCancel() {
                            callback(false)
                            limitErrorGuideUi.finish()
                        }

                        override fun onClose() {
                            callback(false)
                            limitErrorGuideUi.finish()
                        }
                    })
                }
                else -> {
                    error(smsResponse.resultCode.toString()) { isSuccess ->
                        callback(false)
                    }
                }
            }

            // Runs after every branch above has been dispatched, so the notice stays on screen
            // until the server answers and then closes, even while verification is still open.
            b1.finish()
        }
    }

    fun start() {
        b1.show(object: OnBaseButtonListener {
            override fun onActive(summit: Bundle?) {
                // The notice is not closed here; smsSend closes it once the request returns.
                smsSend()
            }

            override fun onCancel() {
                callback(false)
                b1.finish()
            }

            override fun onClose() {
                callback(false)
                b1.finish()
            }
        })
    }
}
