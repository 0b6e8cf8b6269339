/*
 * Runs the device registration step for an account whose identity is already confirmed by a
 * signature. start() shows a screen with a suggested device name. Confirming sends the name to the
 * server. On success the flow stores the returned sequence and shows a confirmation with today's
 * date and the name. A failed request shows an error guide. Every exit ends in callback, which
 * gives the outcome to the listener at most once.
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
import com.galvivo.ui.devicemanagement.A5_1_DeviceRegistrationUi
import com.galvivo.ui.devicemanagement.A5_2_RegistrationGuideUi
import com.galvivo.ui.devicemanagement.A6_ErrorGuideUi
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnErrorGuideListener
import java.util.Date

class A5_DeviceRegistration(
    val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val signature: String,
    private var listener: ((Boolean) -> Unit)?
) {
    /**
     * Built when the flow is constructed, with the device model as the suggested name, or an empty
     * string when the model is unknown.
     */
    val a5_1 = A5_1_DeviceRegistrationUi(activity, Android.getDeviceModel() ?: "")

    /**
     * Invokes the listener and then drops it, so when several buttons or nested screens end the
     * flow, only the first outcome reaches the caller.
     */
    fun callback(isSuccess: Boolean) {
        listener?.invoke(isSuccess)
        listener = null
    }

    /**
     * The listener gets true on confirm or cancel and false on close, and each of these also
     * closes the guide.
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
                // Opens the support page in a browser view but leaves the guide open, so the user
                // can still choose another button.
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(UrlManager.WithHive.customerAsk))
                webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivityCatching(webIntent)
            }
        })
    }

    fun start() {
        a5_1.show(object: OnBaseButtonListener {
            override fun onActive(summit: Bundle?) {
                // A name typed on the screen wins; without one, the device model is used, and an
                // empty string if that is unknown too.
                val deviceName = summit?.getString("deviceName") ?: Android.getDeviceModel() ?: ""
                // Registration uses the signature given at construction together with the shared
                // DeviceManagement.key.
                DeviceManagementNetwork.deviceAdd(account, signature, DeviceManagement.key, deviceName) {
                    if (it.isSuccess()) {
                        // A blank sequence from the server is stored as no sequence
                        DeviceManagement.mySeq = if (it.seq.isBlank()) null else it.seq
                        val registerDate = DeviceManagement.getHiveLocaleDateFormat(HiveContext.getResourceContext()).format(Date())

                        // The text before the inserted value is shown in bold
                        val title = SpannableStringBuilder().also {
                            val text = HiveContext.getResourceContext().getString(com.galvivo.ui.R.string.hive_device_management_153_1, registerDate)
                            it.append(text)
                            // The bold range ends at text.length minus the date's length, so the
                            // date has to be the last thing in the string; for a 30-character text
                            // with a 10-character date, characters 0 to 19 are bold.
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
                                // Every button on the confirmation reports success, because the
                                // device is already registered by this point.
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
                        // Whichever button closes the error guide, the flow reports failure.
                        error(it.resultCode.toString()) { isSuccess ->
                            callback(false)
                        }
                    }
                    // The name screen closes after the server answers, on both branches, once the
                    // follow-up screen has been shown.
                    a5_1.finish()
                }

            }

            override fun onCancel() {
                callback(false)
                a5_1.finish()
            }
            override fun onClose() {
                callback(false)
                a5_1.finish()
            }
        })
    }
}
