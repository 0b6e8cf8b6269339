/*
 * Handles a guest login response. On success it stores the PEPPERMINT_GUEST value. If AuthImpl
 * holds a current uid, it also records that uid, moves the guest value into the session and logs
 * into the C2S module. A RefundUser code after a successful C2S login opens a Repayment screen
 * instead of completing at once.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.GuestLogin
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import com.galvivo.repayment.Repayment

internal class GuestLoginResultListener(
    private val listener: SocialHive.AsyncRequestListener,
    private val guestLoginParam: SocialHive.GuestLoginParam) : (ResultAPI, GuestLogin) -> Unit {

    override operator fun invoke(resultApi: ResultAPI, guestLogin: GuestLogin) {
        if (resultApi.isSuccess) {
            try {
                // If the key is absent, optString yields an empty string, and that is still
                // stored.
                Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, guestLogin.response.jsonResponseData.optString(SocialKeys.PEPPERMINT_GUEST))

                if (!AuthImpl.peppermintCurrentUid.isNullOrEmpty()) {
                    Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, AuthImpl.peppermintCurrentUid)

                    // 게스트 로그인을 통해 C2S token을 얻었을 경우 session key를 업데이트 한다.
                    if (guestLogin.response.jsonResponseData.has(SocialKeys.PEPPERMINT_GUEST)) {
                        AuthImpl.peppermintCurrentSession = guestLogin.response.jsonResponseData.optString(SocialKeys.PEPPERMINT_GUEST)
                        // The key is removed so the session value is left out of the JSON later
                        // handed to the listener.
                        guestLogin.response.jsonResponseData.remove(SocialKeys.PEPPERMINT_GUEST)
                    }
                    // onC2SModuleLogin runs on every success with a uid; the RefundUser check
                    // happens only when it returns true.
                    if (AuthImpl.onC2SModuleLogin(AuthImpl.peppermintCurrentUid, Property.INSTANCE.getValue(AuthKeys.DID), AuthImpl.peppermintCurrentSession) &&
                        resultApi.code == ResultAPI.Code.RefundUser) {
                        val repayment = Repayment(HiveActivity.recentActivity)
                        // GuestLoginAuthCallback takes over with the same parameters and listener,
                        // so this call does not complete the request here.
                        repayment.show(GuestLoginAuthCallback(guestLoginParam, listener))
                    } else {
                        listener.onComplete(resultApi, guestLogin.response.jsonResponseData)
                    }
                } else {
                    listener.onComplete(resultApi, guestLogin.response.jsonResponseData)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestLogin, ""), null)
            }
        } else {
            val socialCode = ResultAPI.Code.SocialHIVENetworkErrorGuestLogin
            val result = ResultAPI(socialCode, "")
            listener.onComplete(result, null)
        }
    }
}
