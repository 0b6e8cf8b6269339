package com.prilerex.hiveprotocol.authv4

import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray

class GetIdpUid : AuthV4() {

    lateinit var response: GetIdpUidResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.getIdpUid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetIdpUidResponse(coreResponse)
    }

    class GetIdpUidResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        /**
         * The matched players, the "data" array of the content; null when absent.
         */
        val data: JSONArray? = contentJSONObject.optJSONArray("data")

        /**
         * idp_user_id to player_id of each entry of data. Entries missing either are left out; for
         * a repeated idp_user_id the later entry wins.
         */
        val userIdMap: HashMap<String, Long> = HashMap<String, Long>().apply {
            data?.let { array ->
                for (i in 0 until array.length()) {
                    array.optJSONObject(i)?.let { entry ->
                        runCatching { put(entry.getString("idp_user_id"), entry.getLong("player_id")) }
                    }
                }
            }
        }
    }
}
