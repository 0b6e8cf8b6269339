/*
 * Converts a completed GetPlayer request into a ResultAPI and a list of profile entries for the
 * caller's callback. When the response fails, the list is null. When it succeeds, the list is new
 * and is empty if data is absent or has no elements.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.profileapi.GetPlayer
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class GetPlayerCallback(val callback: (ResultAPI, ArrayList<AuthV4.ProfileInfo>?) -> Unit) : (GetPlayer) -> Unit {
    @Suppress("ReplaceGetOrSet")
    override fun invoke(it: GetPlayer) {
        val list: ArrayList<AuthV4.ProfileInfo>? = if (it.response.isSuccess()) {
            ArrayList<AuthV4.ProfileInfo>().apply {
                it.response.data?.let { data ->
                    val length = data.length()
                    if (length > 0) {
                        // Visits indexes 0 to length-1. nextI is taken before parsing so that the
                        // loop stops after the last index. For example, length 2 parses 0, then 1,
                        // then breaks.
                        var i = 0
                        while (true) {
                            val nextI = i.inc()
                            try {
                                val jsonObject = data.getJSONObject(i)
                                add(AuthV4.ProfileInfo().apply {
                                    // player_id is required: if it is missing, getLong throws and
                                    // the catch below skips this entry. The name and image are
                                    // read only optionally.
                                    playerId = jsonObject.getLong("player_id")
                                    playerName = jsonObject.optString("profile_name")
                                    playerImageUrl = jsonObject.optString("profile_img")
                                })
                            } catch (e: Exception) {
                                LoggerImpl.w("invaild profile info. : $data")
                            }
                            if (nextI >= length)
                                break
                            i = nextI
                        }
                    }
                }
            }
        } else null

        // The result comes from the response on its own, so a success can come with an empty list
        // if every entry was dropped.
        callback(with(AuthV4Network) { it.response.toResultAPI() }, list)
    }
}
