/*
 * Chains guest creation. When a response carries public_key and signature, it copies both into a
 * GuestGenerateParam and starts SocialHiveImpl.requestGuestGenerate, so the wrapped listener
 * receives that final result. Missing or unreadable fields produce the guest-create network error
 * instead.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive

import org.json.JSONObject

class GuestCreateListener(private val listener: SocialHive.AsyncRequestListener) : SocialHive.AsyncRequestListener {

    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
        // A null JSON body ends the call without notifying the wrapped listener.
        if (responseJsonData != null) {
            var resultAPI: ResultAPI
            if (!responseJsonData.has("public_key") || !responseJsonData.has("signature")) {
                resultAPI = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestCreate, "")
            } else {
                val p = SocialHive.GuestGenerateParam()
                try {
                    p.publicKey = responseJsonData.getString("public_key")
                    p.signature = responseJsonData.getString("signature")
                    SocialHiveImpl.requestGuestGenerate(p, listener)
                    // Skips the error callback below once generation has been requested.
                    return
                } catch (e: Exception) {
                    e.printStackTrace()
                    resultAPI = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestCreate, "")
                }

            }
            listener.onComplete(resultAPI, null)
        }
    }
}
