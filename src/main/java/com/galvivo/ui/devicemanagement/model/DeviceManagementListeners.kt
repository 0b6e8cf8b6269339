package com.galvivo.ui.devicemanagement.model

import android.os.Bundle

/**
 * Buttons every device management screen has. [onActive] gets what the screen collected (for
 * example "deviceName", "phoneCode", "phoneNumber", "code"), or null when it collects nothing.
 * Each callback does nothing unless overridden.
 */
interface OnBaseButtonListener {
    fun onActive(summit: Bundle? = null) {}

    fun onCancel() {}

    fun onClose() {}
}

/** Consent screen: [onMore] opens the full consent text. */
interface OnPersonalInfoListener : OnBaseButtonListener {
    fun onMore() {}
}

/** Verification code screen: [onResend] asks for a new code. */
interface OnVerifyIdentityListener : OnBaseButtonListener {
    fun onResend() {}
}

/** Error screen with a link to customer support. */
interface OnErrorGuideListener : OnBaseButtonListener {
    fun onContactCustomerSupport() {}
}

/** Device list: a device was confirmed for deletion, or renamed ([DeviceInfo] has the new name). */
interface OnManagementInfoListener : OnBaseButtonListener {
    fun onDelete(deviceInfo: DeviceInfo) {}

    fun onEdit(deviceInfo: DeviceInfo) {}
}

/** Phone number change, step 2: code for the registered number. */
interface OnChangeMobilePhoneNo2Listener : OnBaseButtonListener {
    fun onResend() {}

    fun onContactCustomerSupport() {}
}

/**
 * Phone number change, step 3: [onSend] asks for a code for the new number ("phoneCode",
 * "phoneNumber"); [onMore] opens the consent text.
 */
interface OnChangeMobilePhoneNo3Listener : OnBaseButtonListener {
    fun onSend(summit: Bundle) {}

    fun onMore() {}
}

/** Phone number change, done. */
interface OnChangeMobilePhoneNoCompleteListener : OnBaseButtonListener
