/*
 * On success, passes the invitations JSON to an AsyncRequestListener with a new default ResultAPI.
 * On failure, it reports the get-friends network error code with null data.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive

import org.json.JSONObject

internal class InvitationsResultListener(private val listener: SocialHive.AsyncRequestListener) : (ResultAPI, JSONObject) -> Unit {
    override fun invoke(resultAPI: ResultAPI, jsonObject: JSONObject) {
        if (resultAPI.isSuccess){
            listener.onComplete(ResultAPI(), jsonObject)
        } else {
            listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, ""), null)
        }
    }

}
