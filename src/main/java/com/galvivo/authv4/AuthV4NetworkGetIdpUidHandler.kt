/*
 * Parses a GetIdpUid response into a map from identity provider user id to player id, then hands
 * the map, the raw response and a ResultAPI to the callback. Parsing runs only when the converted
 * result is successful; otherwise the callback gets an empty map. Each array entry is parsed in
 * its own try block, so a bad entry is logged and skipped while the rest still load. Only an
 * exception outside that per-entry block replaces the result with an invalid-response-data
 * failure.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.GetIdpUid
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class AuthV4NetworkGetIdpUidHandler(private val callback: (result: ResultAPI, it: GetIdpUid, mapIdpFromProviderUid: HashMap<String, Long>) -> Unit) :
    Function1<GetIdpUid, Unit> {
    override fun invoke(it: GetIdpUid) {
        var result: ResultAPI = with(AuthV4Network) { it.response.toResultAPI() }
        val mapIdpFromProviderUid = HashMap<String, Long>()

        if (result.isSuccess) {
            try {
                LoggerImpl.d(AuthV4.TAG, "ResponseProviderFriendsList  Enter isSuccess")
                val data = it.response.data

                if (data == null) {
                    LoggerImpl.w(AuthV4.TAG, "ResponseProviderFriendsList  data NULL ......")
                } else {
                    val length = data.length()
                    var i = 0
                    // Without this guard, the do-while body would run once on an empty array and
                    // log a failed read of entry 0.
                    if (length > 0) {
                        do {
                            try {
                                val friendJson = data.getJSONObject(i)

                                LoggerImpl.w(
                                    AuthV4.TAG,
                                    "Put Before Map<String, Long> UID-PID . : $friendJson"
                                )

                                val uid = friendJson.getString("idp_user_id")
                                val pid = friendJson.getLong("player_id")

                                // A repeated idp_user_id overwrites the earlier entry, so the last
                                // player id wins; for example, entries with uid "a" and player ids
                                // 1 then 2 leave "a" mapped to 2.
                                mapIdpFromProviderUid.put(uid, pid)
                            } catch (e: Exception) {
                                LoggerImpl.w(
                                    AuthV4.TAG,
                                    "Fail?? Put Map<String, Long> UID-PID . : $data"
                                )
                                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
                            }

                            i++
                        } while (i < length)
                    }
                }
            } catch (e: Exception) {
                val errmsg = "ResponseProviderFriendsList Exception: $e\n${it.response}"
                LoggerImpl.w(AuthV4.TAG, errmsg)
                LoggerImpl.wR(null, "ResponseProviderFriendsList Exception: $e")

                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4InvalidResponseData,
                    "invaild ProviderFriendsList data: $errmsg"
                )
            } finally {
                LoggerImpl.d(
                    AuthV4.TAG,
                    "mapIdpFromProviderUid" + " finally Result ::::: " + mapIdpFromProviderUid
                )
            }
        }

        callback(result, it, mapIdpFromProviderUid)
    }
}
