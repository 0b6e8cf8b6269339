package com.prilerex.hiveprotocol.socialapi

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolResponse
import com.prilerex.hiveprotocol.UrlManager

/**
 * Sent like the other social calls, but to the profile server, which answers with result_code
 * rather than error_code.
 */
class ProfileGetUser : SocialApi() {

    lateinit var response: ProfileGetUserResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ProfileApi.profileGetUser
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ProfileGetUserResponse(coreResponse)
    }

    class ProfileGetUserResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * Stays -1 when the transport failed or result_code could not be read, so isSuccess then
         * returns false.
         */
        var resultCode: Int = -1
        var resultMessage: String = ""
        /**
         * One entry per user in "data"; entries that are not objects are skipped.
         */
        val userList = ArrayList<UserProfile>()

        init {
            if (coreResponse.isSuccess()) {
                try {
                    contentJSONObject.apply {
                        resultCode = getInt("result_code")
                        resultMessage = optString("result_message")
                        optJSONArray("data")?.let {
                            for (i in 0 until it.length()) {
                                val jo = it.optJSONObject(i) ?: continue
                                userList.add(UserProfile(jo.optString("user_id"), jo.optString("profile_name"), jo.optString("profile_img")))
                            }
                        }
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessage = "[Exception] $e"
                }
            }
        }

        override fun isSuccess(): Boolean {
            return resultCode == 0
        }

        class UserProfile(val userId: String, val profileName: String, val profileImg: String)
    }
}
