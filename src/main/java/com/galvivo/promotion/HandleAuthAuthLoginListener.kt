/*
 * Turns a login callback into an AUTH_LOGIN_VIEW engagement end. The payload carries the scheme
 * and, on success only, login details whose keys and shape depend on whether the SDK was
 * initialized as v1. Afterwards query parameters are cleared, the engagement is closed and queued
 * events are handled.
 */
package com.galvivo.promotion

import com.prilerex.hivecore.putCheck
import com.galvivo.Auth
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.userengagement.UserEngagementEvent
import org.json.JSONObject
import java.util.Locale

class HandleAuthAuthLoginListener(private val scheme: String) : Auth.AuthLoginListener {

    override fun onAuthLogin(result: ResultAPI, loginType: Auth.LoginType, currentAccount: Auth.Account, usedAccount: Auth.Account) {

        val jsonObject = JSONObject()
        jsonObject.putCheck("scheme", scheme)

        if (result.isSuccess) {

            // The v1 payload uses the lowercased type name and bare vids. Otherwise the type name
            // stays as is, and whole accounts go in as JSON.
            if (HiveLifecycle.isInitializeSdkV1()) {
                jsonObject.putCheck("type", loginType?.name?.lowercase(Locale.getDefault()))
                jsonObject.putCheck("currentVid", currentAccount?.vid)
                jsonObject.putCheck("usedVid", usedAccount?.vid)

            } else {
                jsonObject.putCheck("loginType", loginType?.name)
                jsonObject.putCheck("currentAccount", currentAccount?.toJSON())
                jsonObject.putCheck("usedAccount", usedAccount?.toJSON())
            }
        }

        UserEngagementEvent.clearQueryParameters()
        PromotionImpl.onEngagementEnd(result, Promotion.EngagementEventType.AUTH_LOGIN_VIEW, jsonObject)
        PromotionImpl.handleEvents()
    }
}
