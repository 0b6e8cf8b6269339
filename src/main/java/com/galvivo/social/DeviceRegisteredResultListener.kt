/*
 * Adapts a device-registration callback to `AsyncRequestListener`, passing the response's content
 * JSON along in both branches.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.DeviceRegistered
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import kotlin.jvm.internal.Lambda

internal class DeviceRegisteredResultListener(private val listener: SocialHive.AsyncRequestListener) : Lambda<Unit>(2),
    Function2<ResultAPI, DeviceRegistered, Unit> {
    override fun invoke(resultApi: ResultAPI, deviceRegistered: DeviceRegistered) {
        // A failure replaces the incoming result with `SocialHIVENetworkErrorDeviceRegistered` and
        // an empty message; success forwards the original result unchanged.
        if (!resultApi.isSuccess) {
            listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorDeviceRegistered, ""), deviceRegistered.response.contentJSONObject)
        }
        else {
            listener.onComplete(resultApi, deviceRegistered.response.contentJSONObject)
        }
    }
}
