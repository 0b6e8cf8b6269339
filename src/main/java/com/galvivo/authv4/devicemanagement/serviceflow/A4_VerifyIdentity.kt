package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.os.Bundle

import com.prilerex.hivecore.HiveContext
import com.galvivo.authv4.devicemanagement.DeviceManagementNetwork
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.A4_VerifyIdentityAuthCodeUi
import com.galvivo.ui.devicemanagement.model.OnVerifyIdentityListener

/**
 * Identity check by SMS code, for the request named by useApi (for example "device/add"). The code
 * was already sent with the given signature; a resend asks for a new code, to the given number
 * when sendToInputNumber is set and to the registered number otherwise. A verified code reports
 * true with the signature that was verified; cancel and close report false with null.
 */
class A4_VerifyIdentity(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val phoneCode: String,
    private val phoneNumber: String,
    private val useApi: String,
    private var signature: String?,
    private val sendToInputNumber: Boolean,
    private var listener: ((Boolean, String?) -> Unit)?
) {
    val a4 = A4_VerifyIdentityAuthCodeUi(activity, "+$phoneCode $phoneNumber")

    /**
     * The listener is cleared after the first call, so only the first result is delivered.
     */
    fun callback(isSuccess: Boolean, signature: String?) {
        listener?.invoke(isSuccess, signature)
        listener = null
    }

    private fun getString(resId: Int) = HiveContext.getResourceContext().getString(resId)

    private fun smsSend() {
        val code = if (sendToInputNumber) phoneCode else null
        val number = if (sendToInputNumber) phoneNumber else null
        DeviceManagementNetwork.smsSend(account, code, number, useApi) {
            if (it.isSuccess()) {
                // A new code replaces the earlier one, so only the latest signature is verified.
                signature = it.signature
                a4.setTimerReset()
            } else {
                when (it.resultCode) {
                    -1 -> a4.setError(true, getString(R.string.hive_device_management_163))
                    3005 -> a4.setError(true, getString(R.string.hive_device_management_170))
                    3014 -> a4.setError(true, getString(R.string.hive_device_management_183))
                    3015 -> a4.setError(true, getString(R.string.hive_device_management_182))
                    else -> a4.setError(true, "${getString(R.string.hive_device_management_130)} [${it.resultCode}]")
                }
            }
        }
    }

    private fun smsVerify(code: String?) {
        val signature = this.signature
        if (code.isNullOrBlank() || signature == null) {
            a4.setError(true, getString(R.string.hive_device_management_120))
            return
        }
        DeviceManagementNetwork.smsVerify(account, signature, code) {
            if (it.isSuccess()) {
                callback(true, signature)
                a4.finish()
            } else {
                a4.setError(true, getString(if (it.resultCode == -1) R.string.hive_device_management_163 else R.string.hive_device_management_120))
            }
        }
    }

    fun start() {
        a4.show(object : OnVerifyIdentityListener {
            override fun onResend() {
                smsSend()
            }

            override fun onActive(summit: Bundle?) {
                smsVerify(summit?.getString("code"))
            }

            override fun onCancel() {
                callback(false, null)
                a4.finish()
            }

            override fun onClose() {
                callback(false, null)
                a4.finish()
            }
        })
    }
}
