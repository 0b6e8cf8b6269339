/*
 * Runs the subscription screens one after another: each screen's active button opens the next step
 * and then finishes itself, while cancel or close sends a failure through callback. The country
 * code and number entered on the A3 screen are used to send the first SMS code and are then passed
 * to A4_VerifyIdentity. A4_VerifyIdentity returns a verified signature, which setUser and then
 * A5_DeviceRegistration use. The only shared state is the listener, and start must be called to
 * show the first screen.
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
import com.galvivo.ui.devicemanagement.A1_SubscriptionGuideUi
import com.galvivo.ui.devicemanagement.A2_CollectionPersonalInformationUi
import com.galvivo.ui.devicemanagement.A3_VerifyIdentityUi
import com.galvivo.ui.devicemanagement.A6_ErrorGuideUi
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnErrorGuideListener
import com.galvivo.ui.devicemanagement.model.OnPersonalInfoListener

/**
 * Subscribes the account to device management: the guide, consent to collecting the phone number,
 * the number and its SMS code, then the number is set for the account and this device is
 * registered (A5_DeviceRegistration). One result goes to listener: true once the device is
 * registered, false when any step is left or fails.
 */
class A1_SubscriptionGuide(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private var listener: ((Boolean) -> Unit)?
) {
    /**
     * Built when the object is constructed but only shown by start.
     */
    val a1 = A1_SubscriptionGuideUi(activity)

    /**
     * Clearing the listener makes any later call do nothing, so a screen closed after a result was
     * already reported cannot report a second one.
     */
    fun callback(isSuccess: Boolean) {
        listener?.invoke(isSuccess)
        listener = null
    }

    /**
     * Strings come from HiveContext's resource context, not from the activity.
     */
    private fun getString(resId: Int) = HiveContext.getResourceContext().getString(resId)

    /**
     * Every button of the error guide ends the flow as a failure; customer support opens a
     * browser and leaves the guide open.
     */
    private fun error(errorCode: String) {
        // errorCode is the server's result code as text, as passed by setUser, and it is shown by
        // the guide.
        val errorGuideUi = A6_ErrorGuideUi(activity, errorCode)
        errorGuideUi.show(object : OnErrorGuideListener {
            override fun onActive(summit: Bundle?) {
                callback(false)
                errorGuideUi.finish()
            }

            override fun onCancel() {
                callback(false)
                errorGuideUi.finish()
            }

            override fun onClose() {
                callback(false)
                errorGuideUi.finish()
            }

            // No result is sent and the guide stays open; the browser is started in a new task
            // from the activity.
            override fun onContactCustomerSupport() {
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(UrlManager.WithHive.customerAsk))
                webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivityCatching(webIntent)
            }
        })
    }

    /**
     * Second screen: More only opens the consent text, and active moves on to the number screen.
     */
    private fun personalInformation() {
        val a2 = A2_CollectionPersonalInformationUi(activity)
        a2.show(object : OnPersonalInfoListener {
            override fun onMore() {
                // The consent text lives under the terms address, with the company as last segment.
                val company = Configuration.company.takeIf { it.isNotBlank() } ?: "Example%20Company"
                // The address is the device management terms address followed by "/" and the
                // company segment.
                Intent(Intent.ACTION_VIEW, Uri.parse(UrlManager.Terms.deviceManagement + "/$company")).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivityCatching(this)
                }
            }

            // The next screen is opened before this one finishes, and no result is sent at this
            // point.
            override fun onActive(summit: Bundle?) {
                verifyIdentity()
                a2.finish()
            }

            override fun onCancel() {
                callback(false)
                a2.finish()
            }

            override fun onClose() {
                callback(false)
                a2.finish()
            }
        })
    }

    /**
     * The number screen stays open until a code was sent to the entered number.
     */
    private fun verifyIdentity() {
        val a3 = A3_VerifyIdentityUi(activity)
        a3.show(object : OnBaseButtonListener {
            override fun onActive(summit: Bundle?) {
                // The "+" is dropped, so "+44" is sent as "44"; a missing value is sent as an
                // empty string.
                val phoneCode = summit?.getString("phoneCode")?.removePrefix("+") ?: ""
                val phoneNumber = summit?.getString("phoneNumber") ?: ""
                // This code goes to the entered number, unlike the C1 flows, which pass null so
                // the code goes to the registered number.
                DeviceManagementNetwork.smsSend(account, phoneCode, phoneNumber, "device/set-user") {
                    if (it.isSuccess()) {
                        // true makes A4's resends go to the entered number, and the signature of
                        // this send is the first one that A4 verifies.
                        A4_VerifyIdentity(activity, account, phoneCode, phoneNumber, "device/set-user", it.signature, true) { isSuccess, signature ->
                            if (isSuccess && signature != null) {
                                // The number is set with the same code and number that were
                                // verified, authorized by the signature that A4 verified.
                                setUser(phoneCode, phoneNumber, signature)
                            } else {
                                callback(false)
                            }
                        }.start()
                        // a3 closes only after a code was sent; when the send fails it stays open
                        // and shows the error.
                        a3.finish()
                    } else {
                        // Each listed code has its own message; any other code, for example 3020,
                        // shows the generic text followed by " [3020]".
                        when (it.resultCode) {
                            -1 -> a3.setError(true, getString(R.string.hive_device_management_163))
                            3005 -> a3.setError(true, getString(R.string.hive_device_management_170))
                            3014 -> a3.setError(true, getString(R.string.hive_device_management_183))
                            3015 -> a3.setError(true, getString(R.string.hive_device_management_182))
                            else -> a3.setError(true, "${getString(R.string.hive_device_management_130)} [${it.resultCode}]")
                        }
                    }
                }
            }

            override fun onCancel() {
                callback(false)
                a3.finish()
            }

            override fun onClose() {
                callback(false)
                a3.finish()
            }
        })
    }

    /**
     * Final step: when it succeeds the device registration flow starts, and when it fails the
     * error guide takes over and reports false.
     */
    private fun setUser(phoneCode: String, phoneNumber: String, signature: String) {
        DeviceManagementNetwork.deviceSetUser(account, phoneCode, phoneNumber, signature, null, null) {
            if (it.isSuccess()) {
                // A5's result goes straight to the listener, so it becomes this flow's only
                // result.
                A5_DeviceRegistration(activity, account, signature) { isSuccess -> callback(isSuccess) }.start()
            } else {
                error(it.resultCode.toString())
            }
        }
    }

    /**
     * Entry point: shows the guide, whose active button leads to the consent screen.
     */
    fun start() {
        a1.show(object : OnBaseButtonListener {
            override fun onActive(summit: Bundle?) {
                personalInformation()
                a1.finish()
            }

            override fun onCancel() {
                callback(false)
                a1.finish()
            }

            override fun onClose() {
                callback(false)
                a1.finish()
            }
        })
    }
}
