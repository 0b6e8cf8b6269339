/*
 * Builds and sends device-management and SMS-verification requests for an account, with one new
 * Protocol request per call and nothing kept between calls. Every function fills a Protocol of its
 * own type the same way: the Authorization header, player id and vid type only when the account
 * has an access token, the app id in every case, then that call's own parameters. Eight functions
 * pass the response to a listener from inside the request callback. deviceGet and deviceGetSeq
 * instead call request() without a callback and return its response to the caller.
 */
package com.galvivo.authv4.devicemanagement

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.authv4.DeviceAdd
import com.prilerex.hiveprotocol.authv4.DeviceDelete
import com.prilerex.hiveprotocol.authv4.DeviceDeleteUser
import com.prilerex.hiveprotocol.authv4.DeviceGet
import com.prilerex.hiveprotocol.authv4.DeviceGetSeq
import com.prilerex.hiveprotocol.authv4.DeviceModify
import com.prilerex.hiveprotocol.authv4.DeviceModifyUser
import com.prilerex.hiveprotocol.authv4.DeviceSetUser
import com.prilerex.hiveprotocol.authv4.SmsSend
import com.prilerex.hiveprotocol.authv4.SmsVerify
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle

object DeviceManagementNetwork {

    fun deviceAdd(
        account: HiveLifecycle.HiveAccount,
        signature: String,
        deviceKey: String,
        deviceName: String,
        listener: (DeviceAdd.DeviceAddResponse) -> Unit
    ) {
        val request = Protocol<DeviceAdd>()
        // When accessToken is null, the header, player id and vid type are all left out, but the
        // request is still sent with the app id and the device parameters below.
        account.accessToken?.let {
            request.setHeader(HiveKeys.KEY_Authorization, it)
            request.setParam(HiveKeys.KEY_player_id, account.vid)
            request.setParam(HiveKeys.KEY_vid_type, account.vidType)
        }
        request.setParam(HiveKeys.KEY_appid, Configuration.appId)
        request.setParam(HiveKeys.KEY_signature, signature)
        request.setParam(HiveKeys.KEY_device_key, deviceKey)
        // The OS and device model are read when the call runs, not taken from the account, so the
        // request describes the device this code is running on.
        request.setParam(HiveKeys.KEY_os, Platform.platform)
        request.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
        request.setParam(HiveKeys.KEY_device_name, deviceName)
        // The listener gets the response value that is in scope inside the request callback, so
        // callers get the result only through the listener and not as a return value.
        request.request { listener(response) }
    }

    fun deviceDelete(
        account: HiveLifecycle.HiveAccount,
        seq: String,
        listener: (DeviceDelete.DeviceDeleteResponse) -> Unit
    ) {
        val request = Protocol<DeviceDelete>()
        account.accessToken?.let {
            request.setHeader(HiveKeys.KEY_Authorization, it)
            request.setParam(HiveKeys.KEY_player_id, account.vid)
            request.setParam(HiveKeys.KEY_vid_type, account.vidType)
        }
        request.setParam(HiveKeys.KEY_appid, Configuration.appId)
        // seq is passed through unchanged; this call adds no signature, device key or other device
        // details.
        request.setParam(HiveKeys.KEY_seq, seq)
        request.request { listener(response) }
    }

    fun deviceDeleteUser(
        account: HiveLifecycle.HiveAccount,
        signature: String,
        listener: (DeviceDeleteUser.DeviceDeleteUserResponse) -> Unit
    ) {
        val request = Protocol<DeviceDeleteUser>()
        account.accessToken?.let {
            request.setHeader(HiveKeys.KEY_Authorization, it)
            request.setParam(HiveKeys.KEY_player_id, account.vid)
            request.setParam(HiveKeys.KEY_vid_type, account.vidType)
        }
        request.setParam(HiveKeys.KEY_appid, Configuration.appId)
        // Only the signature and app id are sent besides the account fields, so no device key, OS
        // or model is sent with this call.
        request.setParam(HiveKeys.KEY_signature, signature)
        request.request { listener(response) }
    }

    fun deviceGet(account: HiveLifecycle.HiveAccount): DeviceGet.DeviceGetResponse {
        val request = Protocol<DeviceGet>()
        account.accessToken?.let {
            request.setHeader(HiveKeys.KEY_Authorization, it)
            request.setParam(HiveKeys.KEY_player_id, account.vid)
            request.setParam(HiveKeys.KEY_vid_type, account.vidType)
        }
        request.setParam(HiveKeys.KEY_appid, Configuration.appId)
        // This uses the request() overload that takes no callback and returns its response field
        // directly; the function builds the request the same way as deviceGet and adds no
        // parameters of its own.
        return request.request()
            .response
    }

    fun deviceGetSeq(
        account: HiveLifecycle.HiveAccount,
        deviceKey: String
    ): DeviceGetSeq.DeviceGetSeqResponse {
        val request = Protocol<DeviceGetSeq>()
        account.accessToken?.let {
            request.setHeader(HiveKeys.KEY_Authorization, it)
            request.setParam(HiveKeys.KEY_player_id, account.vid)
            request.setParam(HiveKeys.KEY_vid_type, account.vidType)
            // The device key is set inside the token block, so when the account has no access
            // token this request carries only the app id and no device key.
            request.setParam(HiveKeys.KEY_device_key, deviceKey)
        }
        request.setParam(HiveKeys.KEY_appid, Configuration.appId)
        return request.request()
            .response
    }

    fun deviceModify(
        account: HiveLifecycle.HiveAccount,
        seq: String,
        deviceName: String,
        listener: (DeviceModify.DeviceModifyResponse) -> Unit
    ) {
        val request = Protocol<DeviceModify>()
        account.accessToken?.let {
            request.setHeader(HiveKeys.KEY_Authorization, it)
            request.setParam(HiveKeys.KEY_player_id, account.vid)
            request.setParam(HiveKeys.KEY_vid_type, account.vidType)
            // seq and the new device name are also set only when there is an access token; without
            // one, neither value is sent.
            request.setParam(HiveKeys.KEY_seq, seq)
            request.setParam(HiveKeys.KEY_device_name, deviceName)
        }
        request.setParam(HiveKeys.KEY_appid, Configuration.appId)
        request.request { listener(response) }
    }

    fun deviceModifyUser(
        account: HiveLifecycle.HiveAccount,
        phoneCode: String?,
        phoneNumber: String?,
        signature: String,
        deviceKey: String?,
        deviceName: String?,
        listener: (DeviceModifyUser.DeviceModifyUserResponse) -> Unit
    ) {
        val request = Protocol<DeviceModifyUser>()
        account.accessToken?.let {
            request.setHeader(HiveKeys.KEY_Authorization, it)
            request.setParam(HiveKeys.KEY_player_id, account.vid)
            request.setParam(HiveKeys.KEY_vid_type, account.vidType)
        }
        request.setParam(HiveKeys.KEY_appid, Configuration.appId)
        // A phone code that is null or blank, for example "" or "  ", is left out of the request
        // entirely rather than sent empty; the phone number below follows the same rule.
        if (phoneCode != null && phoneCode.isNotBlank()) {
            request.setParam(HiveKeys.KEY_phone_code, phoneCode)
        }
        if (phoneNumber != null && phoneNumber.isNotBlank()) {
            request.setParam(HiveKeys.KEY_phone_number, phoneNumber)
        }
        request.setParam(HiveKeys.KEY_signature, signature)
        // deviceKey and deviceName are nullable here and go to setParam without the blank check
        // applied to the phone fields.
        request.setParam(HiveKeys.KEY_device_key, deviceKey)
        request.setParam(HiveKeys.KEY_os, Platform.platform)
        request.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
        request.setParam(HiveKeys.KEY_device_name, deviceName)
        request.request { listener(response) }
    }

    fun deviceSetUser(
        account: HiveLifecycle.HiveAccount,
        phoneCode: String?,
        phoneNumber: String?,
        signature: String,
        deviceKey: String?,
        deviceName: String?,
        listener: (DeviceSetUser.DeviceSetUserResponse) -> Unit
    ) {
        // Sends the same set of parameters as deviceModifyUser, with the same optional phone
        // fields; only the Protocol type and the listener's response type differ.
        val request = Protocol<DeviceSetUser>()
        account.accessToken?.let {
            request.setHeader(HiveKeys.KEY_Authorization, it)
            request.setParam(HiveKeys.KEY_player_id, account.vid)
            request.setParam(HiveKeys.KEY_vid_type, account.vidType)
        }
        request.setParam(HiveKeys.KEY_appid, Configuration.appId)
        if (phoneCode != null && phoneCode.isNotBlank()) {
            request.setParam(HiveKeys.KEY_phone_code, phoneCode)
        }
        if (phoneNumber != null && phoneNumber.isNotBlank()) {
            request.setParam(HiveKeys.KEY_phone_number, phoneNumber)
        }
        request.setParam(HiveKeys.KEY_signature, signature)
        request.setParam(HiveKeys.KEY_device_key, deviceKey)
        request.setParam(HiveKeys.KEY_os, Platform.platform)
        request.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
        request.setParam(HiveKeys.KEY_device_name, deviceName)
        request.request { listener(response) }
    }

    fun smsSend(
        account: HiveLifecycle.HiveAccount,
        phoneCode: String?,
        phoneNumber: String?,
        useApi: String,
        listener: (SmsSend.SmsSendResponse) -> Unit
    ) {
        val request = Protocol<SmsSend>()
        account.accessToken?.let {
            request.setHeader(HiveKeys.KEY_Authorization, it)
            request.setParam(HiveKeys.KEY_player_id, account.vid)
            request.setParam(HiveKeys.KEY_vid_type, account.vidType)
        }
        request.setParam(HiveKeys.KEY_appid, Configuration.appId)
        // The phone fields use the same null-or-blank rule as in the user-setting calls, so a
        // blank number is not sent.
        if (phoneCode != null && phoneCode.isNotBlank()) {
            request.setParam(HiveKeys.KEY_phone_code, phoneCode)
        }
        if (phoneNumber != null && phoneNumber.isNotBlank()) {
            request.setParam(HiveKeys.KEY_phone_number, phoneNumber)
        }
        // The SMS type is always the literal "DEVICE" for this function, while useApi is passed
        // through exactly as the caller gives it.
        request.setParam(HiveKeys.KEY_type, "DEVICE")
        request.setParam(HiveKeys.KEY_use_api, useApi)
        request.request { listener(response) }
    }

    fun smsVerify(
        account: HiveLifecycle.HiveAccount,
        signature: String,
        code: String,
        listener: (SmsVerify.SmsVerifyResponse) -> Unit
    ) {
        val request = Protocol<SmsVerify>()
        account.accessToken?.let {
            request.setHeader(HiveKeys.KEY_Authorization, it)
            request.setParam(HiveKeys.KEY_player_id, account.vid)
            request.setParam(HiveKeys.KEY_vid_type, account.vidType)
        }
        request.setParam(HiveKeys.KEY_appid, Configuration.appId)
        // The signature and the code the user entered are both sent unchanged, with no checks on
        // their form before the request goes out.
        request.setParam(HiveKeys.KEY_signature, signature)
        request.setParam(HiveKeys.KEY_code, code)
        request.request { listener(response) }
    }
}
