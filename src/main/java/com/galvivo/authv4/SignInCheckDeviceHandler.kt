/*
 * Runs after the device check of a sign-in. On failure it drops the cached player and reports the
 * check's result. On success it registers the player with provisioning and stores a hive session
 * if a HIVE provider exists and none is saved. It then fetches the player's profile to refresh the
 * name and image. Finally it either shows repayment and restarts an automatic sign-in, or delivers
 * the original result on the main looper.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.membership.GetSession
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.repayment.Repayment
import com.galvivo.standalone.HiveLifecycle

internal class SignInCheckDeviceHandler(
    private val listener: AuthV4.AuthV4SignInListener?,
    private val playerInfo: PlayerInfo,
    private val result: ResultAPI,
    private val fApiName: String
) : (ResultAPI) -> Unit {
    override fun invoke(checkDeviceResult: ResultAPI) {
        LoggerImpl.i(AuthV4.TAG, "checkDeviceResult: $checkDeviceResult")
        if (checkDeviceResult.isFailure) {
            // 확인을 위해 받아온 프로파일 정보는 버린다.
            AuthV4Impl.playerInfo = null
            // With a null listener a failed check is only logged and the caller hears nothing.
            listener?.onAuthV4SignIn(checkDeviceResult, null)
        } else {
            // SignInFinishAgreementHandler receives this same playerInfo instance, which the
            // profile callback below later mutates.
            AuthV4Network.Provision.addSetInfo(playerInfo, true, SignInFinishAgreementHandler(playerInfo))
            val hiveProviderInfo = playerInfo.providerInfoData[ProviderType.HIVE] as ProviderInfo?
            // v6에서 쓸 수 있는 hive_session 이 없다면 여기서 하나 만들어 두자.
            val storedHiveSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
            // A whitespace-only stored value counts as missing. A player without a HIVE provider
            // never gets a session created here.
            if (hiveProviderInfo != null && (storedHiveSession == null || storedHiveSession.isBlank())) {
                AuthV4Network.Membership.getSession(playerInfo) { resultAPI: ResultAPI, getSession: GetSession, hiveSession: String, memberSession: String ->
                    if (resultAPI.isSuccess && hiveSession.isNotBlank()) {
                        Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, hiveSession)
                        Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, memberSession)
                        // Written once after both keys are set, so the session and member session
                        // are persisted together.
                        Property.INSTANCE.writeProperties()
                    }
                }
            }

            val playerIds = ArrayList<Long>()
            playerIds.add(playerInfo.playerId)
            AuthV4Impl.getProfile(
                playerIds,
                object : AuthV4GetProfileListener {
                    override fun onAuthV4GetProfile(getProfileResult: ResultAPI, profileInfoList: ArrayList<ProfileInfo>?) {
                        if (getProfileResult.isSuccess && profileInfoList != null) {
                            // Only the first entry is read, matching the single player id that was
                            // requested.
                            val item: ProfileInfo = profileInfoList[0]
                            val localPlayerId = playerInfo.playerId
                            // 프로파일에 있는 player id 가 매치되는지 확인한다.
                            if (localPlayerId == item.playerId) {
                                // 프로파일에서 얻은 정보를 player information 에 적용한다.
                                playerInfo.playerName = item.playerName
                                playerInfo.playerImageUrl = item.playerImageUrl
                                // 프로파일 정보를 업데이트 했으니 property 에 기록한다.
                                val serialize = playerInfo.serialize()
                                Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, serialize)
                                Property.INSTANCE.writeProperties()
                                // 프로파일 정보를 업데이트 했으니 static var 에 기록한다.
                                AuthV4Impl.playerInfo = playerInfo
                            }
                        }

                        // Runs whether or not the profile fetch succeeded, so a profile failure
                        // never turns a successful device check into a failed sign-in.
                        HiveLifecycle.onSignIn(AuthV4Impl.getAccountV4())
                        // This tests the sign-in result given at construction, not the profile
                        // result. For RefundUser the listener is not called here; it goes to a
                        // fresh AUTO sign-in once repayment's callback runs.
                        if (result.code == ResultAPI.Code.RefundUser) {
                            val repayment = Repayment(HiveActivity.recentActivity)
                            repayment.show {
                                AuthV4Impl.signIn(
                                    ProviderType.AUTO,
                                    listener
                                )
                            }
                        } else {
                            val hiveInfo = playerInfo.providerInfoData[ProviderType.HIVE] as ProviderInfo?
                            if (hiveInfo != null) {
                                // The listener is posted to the main looper, so it runs on the
                                // main thread whatever thread the GDPR callback arrives on.
                                AuthV4Impl.checkGDPRAgreement(playerInfo) {
                                    AuthV4Impl.mainLooperHandler.post {
                                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                                        // 유저에게 성공함을 알린다.
                                        listener?.onAuthV4SignIn(result, playerInfo)
                                    }
                                }
                            } else {
                                // Without a HIVE provider the GDPR check is skipped, but the
                                // listener is still posted so it runs on the main looper as in the
                                // other branch.
                                AuthV4Impl.mainLooperHandler.post {
                                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())

                                    // 유저에게 성공함을 알린다.
                                    listener?.onAuthV4SignIn(result, playerInfo)
                                }
                            }
                        }
                    }
                }
            )
        }
    }
}
