/*
 * Turns a UserMeEx protocol reply into a ResultAPI, the raw reply and, on success, a profile whose
 * vid comes from stored account properties, then hands all three to the callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserMeEx
import com.galvivo.ResultAPI
import com.galvivo.SocialHive.ProfileHive
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property

internal class UserMeExHandler(private val callback: (ResultAPI, UserMeEx, ProfileHive?) -> Unit) : Function1<UserMeEx, Unit> {
    override operator fun invoke(it: UserMeEx) {
        var profile: ProfileHive? = null
        // On failure the profile stays null and the callback still runs.
        if (it.response.isSuccess()) {
            profile = HiveGraph.toProfileHive(it.response.contentJSONObject)
            profile.vid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        }

        callback(
            HiveGraph.toResultAPI(it.response),
            it,
            profile
        )
    }
}
