/*
 * Runs the step that confirms the given phone number by SMS code. The screen shows the number as
 * "+code number". A resend asks the server for a code and keeps the returned signature, and
 * confirming checks the entered code against that signature. On success it starts
 * C12_ChangeMobilePhoneNo3 with the same account, number and signature, passes that step's result
 * on to its own listener, and closes its screen. Cancel reports false and close reports null, and
 * the listener fires at most once.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.prilerex.hivecore.HiveContext
import com.prilerex.hivecore.startActivityCatching
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.C11_ChangeMobilePhoneNo2Ui
import com.galvivo.ui.devicemanagement.model.OnChangeMobilePhoneNo2Listener

class C11_ChangeMobilePhoneNo2(private val activity: Activity,
                               private val account: HiveLifecycle.HiveAccount,
                               private val phoneCode: String,
                               private val phoneNumber: String,
                               private var signature: String? = null,
                               private var listener: ((Boolean?) -> Unit)?) {
    val c11 = C11_ChangeMobilePhoneNo2Ui(activity, "+$phoneCode $phoneNumber")

    /**
     * Sends with no phone code or number, unlike C12, which sends the entered ones. On success the
     * returned signature replaces the stored one, which smsVerify needs, and the screen's timer
     * restarts.
     */
    private fun smsSend() {
        DeviceManagementNetwork.smsSend(account, null, null, "device/modify-user") {
            if (it.isSuccess()) {
                this.signature = it.signature
                c11.setTimerReset()
            } else {
                // Each listed result code has its own message. Any other code shows the general
                // message with the code appended, so 4000 gives "<message> [4000]".
                when (it.resultCode) {
                    -1 -> {
                        c11.setError(true, HiveContext.getResourceContext().getString(R.string.hive_device_management_163))
                    }
                    3005 -> {
                        c11.setError(true, HiveContext.getResourceContext().getString(R.string.hive_device_management_170))
                    }
                    3014 -> {
                        c11.setError(true, HiveContext.getResourceContext().getString(R.string.hive_device_management_183))
                    }
                    3015 -> {
                        c11.setError(true, HiveContext.getResourceContext().getString(R.string.hive_device_management_182))
                    }
                    else -> {
                        c11.setError(true, "${HiveContext.getResourceContext().getString(R.string.hive_device_management_130)} [${it.resultCode}]")
                    }
                }
            }
        }
    }

    private fun smsVerify(code: String?) {
        val signature = this.signature
        // Checking needs both an entered code and a signature from an earlier successful send. If
        // either is missing, the verify error is shown and no request is made.
        if (code == null || signature == null) {
            c11.setVerifyError(true, HiveContext.getResourceContext().getString(R.string.hive_device_management_120))
            return
        }
        DeviceManagementNetwork.smsVerify(account, signature, code) {
            if (it.isSuccess()) {
                // The next step is started before this screen finishes. Its result goes through
                // this callback, so the outer listener receives C12's outcome rather than one from
                // this step.
                C12_ChangeMobilePhoneNo3(activity, account, phoneCode, phoneNumber, signature) {
                    this.callback(it)
                }.start()
                c11.finish()
            } else {
                // A -1 result has its own message. Every other failure reuses the message shown
                // for a missing code or signature.
                if (it.resultCode == -1) {
                    c11.setVerifyError(true, HiveContext.getResourceContext().getString(R.string.hive_device_management_163))
                } else {
                    c11.setVerifyError(true, HiveContext.getResourceContext().getString(R.string.hive_device_management_120))
                }
            }
        }
    }

    fun callback(b: Boolean?) {
        listener?.invoke(b)
        listener = null
    }

    fun start() {
        c11.show(object : OnChangeMobilePhoneNo2Listener {
            override fun onResend() {
                smsSend()
            }

            override fun onActive(summit: Bundle?) {
                this@C11_ChangeMobilePhoneNo2.smsVerify(summit?.getString("code"))
            }

            override fun onContactCustomerSupport() {
                Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/ask")).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivityCatching(this)
                }
            }

            override fun onCancel() {
                callback(false)
                c11.finish()
            }

            override fun onClose() {
                callback(null)
                c11.finish()
            }
        })
    }
}
