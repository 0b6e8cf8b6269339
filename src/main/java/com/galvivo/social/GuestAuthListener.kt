/*
 * Chains guest login after a guest auth response. It reads public_key and signature from the JSON,
 * combines them with the stored guest UID and starts SocialHiveImpl.requestGuestLogin with the
 * wrapped listener, which then receives the login result. If either field is missing or
 * unreadable, the listener gets the guest-auth network error instead.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive

import org.json.JSONObject

class GuestAuthListener(
    private val guestAuthParam: SocialHive.GuestAuthParam,
    private val listener: SocialHive.AsyncRequestListener
) : SocialHive.AsyncRequestListener {

    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
        // When the JSON is null this method notifies no one, and the incoming result is never
        // examined.
        if (responseJsonData != null) {
            var resultAPI: ResultAPI
            if (!responseJsonData.has("public_key") || !responseJsonData.has("signature")) {
                resultAPI = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestAuth, "")
            } else {
                val p = SocialHive.GuestLoginParam()
                try {
                    p.publicKey = responseJsonData.getString("public_key")
                    p.signature = responseJsonData.getString("signature")
                    p.guestUid = guestAuthParam.guestUid
                    SocialHiveImpl.requestGuestLogin(p, listener)
                    // Returning here hands completion to the login request, so the error callback
                    // below does not also fire.
                    return
                } catch (e: Exception) {
                    e.printStackTrace()
                    resultAPI = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestAuth, "")
                }
            }
            listener.onComplete(resultAPI, null)
        }
    }
}
