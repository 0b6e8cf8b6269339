/*
 * Passes the finished UserMe to the handler with a ResultAPI from its response and, only on
 * success, a profile parsed from its JSON content.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMe
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property

internal class UserMeCallback(private val callback: (resultAPI: ResultAPI, protocol: UserMe, profile: SocialHive.ProfileHive?) -> Unit) : ((UserMe) -> Unit) {

    override fun invoke(it: UserMe) {
        val profile = if (it.response.isSuccess()) {
            val profile = HiveGraph.toProfileHive(it.response.contentJSONObject)
            // The vid comes from the stored ACCOUNT_VID property, not the response, and replaces
            // whatever the parse set.
            profile.vid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            profile
        } else null
        callback(HiveGraph.toResultAPI(it.response), it, profile)
    }
}
