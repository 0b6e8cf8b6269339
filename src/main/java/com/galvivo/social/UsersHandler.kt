/*
 * Builds ProfileHive objects from a Users reply's uid list array and passes them, the ResultAPI
 * and the reply to the callback.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.Users
import com.galvivo.ResultAPI
import com.galvivo.SocialHive.ProfileHive

import java.util.ArrayList

internal class UsersHandler(private val callback: (ResultAPI, Users, ArrayList<ProfileHive>) -> Unit) : Function1<Users, Unit> {
    override operator fun invoke(it: Users) {
        val profileList = ArrayList<ProfileHive>()
        val jsonArray = it.response.getUidListJsonArray()

        // A null or empty array yields an empty list, so the callback runs in every case.
        if(jsonArray != null) {
            var index = 0
            val dataCount = jsonArray.length()
            if (dataCount > 0) {
                while (true) {
                    var item = jsonArray.optJSONObject(index++)
                    // Non-object entries are skipped: three entries where one is a string yield
                    // two profiles.
                    if (item != null) {
                        profileList.add(HiveGraph.toProfileHive(item))
                    }
                    if (index >= dataCount)
                        break
                }
            }
        }

        callback(
            HiveGraph.toResultAPI(it.response),
            it,
            profileList
        )
    }
}
