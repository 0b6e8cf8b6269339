/*
 * The default provider hands local push requests to LocalMessaging. The typed LocalPush is
 * converted to JSON, so both register overloads reach the same JSON-based call. Only the typed
 * register reports back, through the optional listener. The JSON register, unregister-all, single
 * unregister and batch unregister calls pass straight through and return no result.
 */
package com.galvivo.push.local.provider

import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.PushImpl
import com.galvivo.push.local.LocalMessaging
import org.json.JSONObject

object LocalPushProviderAndroidDefault: LocalPushProviderAdapter(PushImpl.LocalPushType.ANDROID_DEFAULT) {

    override fun registerLocalPush(
        localPush: Push.LocalPush?,
        listener: Push.LocalPushListener?,
    ) {
        /** Localping Register call */
        if (localPush != null) {
            LocalMessaging.registerLocalpush(localPush.toJSON())
            // Success is reported with a default-constructed ResultAPI as soon as the call
            // returns, echoing the same LocalPush. This result is not taken from LocalMessaging.
            listener?.onRegisterLocalPush(ResultAPI(), localPush)
        } else {
            LoggerImpl.i( Push.TAG, "No LocalPush Data(LocalPushProviderAndroidDefault registerLocalpush)")
            // A null LocalPush is rejected as INVALID_PARAM with the PushInvalidParamLocalPush
            // code, and the listener receives null in place of the push.
            val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PushInvalidParamLocalPush, "No LocalPush Data")
            listener?.onRegisterLocalPush(result, null)
        }
    }

    override fun registerLocalPush(jsonObj: JSONObject) {
        LocalMessaging.registerLocalpush(jsonObj)
    }

    override fun unregisterAllLocalPush() {
        LocalMessaging.unRegisterAllLocalPush()
    }

    override fun unregisterLocalPush(pushID: Int) {
        LocalMessaging.unRegisterLocalpush(pushID)
    }

    override fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
        // The nullable list is passed through as it is. Handling of a null or empty list is left
        // to LocalMessaging.
        LocalMessaging.unregisterLocalPushes(noticeIDs)
    }
}
