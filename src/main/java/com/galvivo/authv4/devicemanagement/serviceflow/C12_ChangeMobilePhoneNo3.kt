/*
 * Runs the step of entering and confirming a new phone number. onSend stores the entered code and
 * number and asks for an SMS, keeping the returned signature, and onActive checks the entered code
 * against it. Only after that check passes is deviceModifyUser called with the new number and the
 * signature handed in from C11. On success a completion screen replaces this one, where confirm
 * reports true and close reports null. On this screen cancel reports false and close reports null,
 * and callback clears the listener so it fires at most once.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveContext
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.C12_ChangeMobilePhoneNo3Ui
import com.galvivo.ui.devicemanagement.C14_ChangeMobilePhoneNoCompleteUi
import com.galvivo.ui.devicemanagement.model.OnChangeMobilePhoneNo3Listener
import com.galvivo.ui.devicemanagement.model.OnChangeMobilePhoneNoCompleteListener

class C12_ChangeMobilePhoneNo3(val activity: Activity,
                               private val account: HiveLifecycle.HiveAccount,
                               phoneCode: String,
                               phoneNumber: String,
                               private val c11Signature: String,
                               private var listener: ((Boolean?) -> Unit)?) {
    val c12 = C12_ChangeMobilePhoneNo3Ui(activity, "+$phoneCode $phoneNumber")
    /**
     * Holds whatever onSend stored last. The send and the later deviceModifyUser call both read
     * these values.
     */
    private var inputPhoneCode: String? = null
    private var inputPhoneNumber: String? = null
    /**
     * Signature of the latest successful send to the new number, used only by smsVerify. It is
     * separate from c11Signature, which is the value deviceModifyUser receives.
     */
    private var signature: String? = null

    private fun smsSend() {
        DeviceManagementNetwork.smsSend(account, inputPhoneCode, inputPhoneNumber, "device/modify-user") {
            if (it.isSuccess()) {
                this.signature = it.signature
                // A successful send clears any send error already on screen.
                c12.setSendError(false, null)
            } else {
                // Maps result codes the same way as C11's send: listed codes get their own
                // messages, and any other code gets the general message with the code appended.
                when (it.resultCode) {
                    -1 -> {
                        c12.setSendError(true, HiveContext.getResourceContext().getString(R.string.hive_device_management_163))
                    }
                    3005 -> {
                        c12.setSendError(true, HiveContext.getResourceContext().getString(R.string.hive_device_management_170))
                    }
                    3014 -> {
                        c12.setSendError(true, HiveContext.getResourceContext().getString(R.string.hive_device_management_183))
                    }
                    3015 -> {
                        c12.setSendError(true, HiveContext.getResourceContext().getString(R.string.hive_device_management_182))
                    }
                    else -> {
                        c12.setSendError(true, "${HiveContext.getResourceContext().getString(R.string.hive_device_management_130)} [${it.resultCode}]")
                    }
                }
            }
        }
    }

    private fun smsVerify(code: String?) {
        val signature = this.signature
        // Without an entered code or a signature from a successful send, the change error is shown
        // and nothing is sent.
        if (code == null || signature == null) {
            c12.setChangeError(true, HiveContext.getResourceContext().getString(R.string.hive_device_management_120))
            return
        }
        DeviceManagementNetwork.smsVerify(account, signature, code) {
            if (it.isSuccess()) {
                // Runs only after the new number's code checks out. It passes the stored new
                // number together with the C11 signature, not the signature from this step.
                DeviceManagementNetwork.deviceModifyUser(account, inputPhoneCode, inputPhoneNumber, c11Signature, null, null) {
                    if (it.isSuccess()) {
                        val ui = C14_ChangeMobilePhoneNoCompleteUi(activity)
                        ui.show(object : OnChangeMobilePhoneNoCompleteListener {
                            override fun onActive(summit: Bundle?) {
                                this@C12_ChangeMobilePhoneNo3.callback(true)
                                ui.finish()
                            }

                            override fun onClose() {
                                this@C12_ChangeMobilePhoneNo3.callback(null)
                                ui.finish()
                            }
                        })
                        // This screen closes only once the completion screen is showing. From then
                        // on the completion screen's buttons report the result.
                        c12.finish()
                    } else {
                        // A failed change keeps this screen open and appends the code, so a 500
                        // result shows "<message> [500]".
                        c12.setChangeError(true, "${HiveContext.getResourceContext().getString(R.string.hive_device_management_163)} [${it.resultCode}]")
                    }
                }
            } else {
                // 3001 and 3008 share the message shown for a missing code. -1 has its own
                // message, and any other code gets a message with the code appended.
                when (it.resultCode) {
                    -1 -> {
                        c12.setChangeError(true, HiveContext.getResourceContext().getString(R.string.hive_device_management_163))
                    }
                    3001, 3008 -> {
                        c12.setChangeError(true, HiveContext.getResourceContext().getString(R.string.hive_device_management_120))
                    }
                    else -> {
                        c12.setChangeError(true, "${HiveContext.getResourceContext().getString(R.string.hive_device_management_163)} [${it.resultCode}]")
                    }
                }
            }
        }
    }

    fun callback(b: Boolean?) {
        listener?.invoke(b)
        listener = null
    }

    fun start() {
        c12.show(object : OnChangeMobilePhoneNo3Listener {
            override fun onMore() {
                // A blank configured company falls back to the default name
                val company = Configuration.company.takeIf { it.isNotBlank() } ?: "Example%20Company"
                // The company is added as one path segment after a slash. The fallback name is
                // already percent-encoded, with %20 standing for its space.
                Intent(Intent.ACTION_VIEW, Uri.parse(UrlManager.Terms.deviceManagement + "/$company")).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivityCatching(this)
                }
            }

            override fun onSend(summit: Bundle) {
                // The leading "+" is removed, so "+82" becomes "82". A missing key leaves the
                // value null.
                this@C12_ChangeMobilePhoneNo3.inputPhoneCode = summit.getString("phoneCode")?.removePrefix("+")
                this@C12_ChangeMobilePhoneNo3.inputPhoneNumber = summit.getString("phoneNumber")
                this@C12_ChangeMobilePhoneNo3.smsSend()
            }

            override fun onActive(summit: Bundle?) {
                this@C12_ChangeMobilePhoneNo3.smsVerify(summit?.getString("code"))
            }

            override fun onClose() {
                callback(null)
                c12.finish()
            }

            override fun onCancel() {
                callback(false)
                c12.finish()
            }
        })
    }
}
