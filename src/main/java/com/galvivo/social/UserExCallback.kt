/*
 * Passes the finished UserEx to the handler with a ResultAPI built from its response and a profile
 * parsed from its JSON content.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserEx
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class UserExCallback(private val callback: (resultAPI: ResultAPI, protocol: UserEx, profile: SocialHive.ProfileHive?) -> Unit) : ((UserEx) -> Unit) {

    override fun invoke(it: UserEx) {
        // The profile is parsed only for a successful response; on failure the handler receives
        // null.
        val profile = if (it.response.isSuccess()) HiveGraph.toProfileHive(it.response.contentJSONObject) else null
        callback(HiveGraph.toResultAPI(it.response), it, profile)
    }
}
