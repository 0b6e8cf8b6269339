package com.galvivo.authv4

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.devicemanagement.DeviceManagement
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.push.PushImpl
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONArray
import org.json.JSONObject

object AuthV4Impl {
    private var isAutoSignIn: Boolean = false
    /**
     * sign-in 진행 상태 저장
     * @see AuthV4Impl.signIn, AuthV4Impl.onSignInFinish
     */
    internal var isInProgressSign: Boolean = false

    /**
     * setup 진행 결과 저장
     * @see AuthV4Impl.setup, AuthV4Impl.onSetupFinish
     */
    internal var isSetup: Boolean = false
    private var playerInfo: AuthV4.PlayerInfo? = null
    /**
     * AuthV4 Setup(=init) Listener.
     * provide it to internal.
     */
    internal var internalAuthV4SetupListener : AuthV4.AuthV4SetupListener? = null
    internal val mainLooperHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Merges the agreement results shown in the UI into the stored agreement JSON array, then
     * always marks the agreement as seen and finishes. A null list skips the merge, but the stored
     * array is still passed on.
     */
    internal fun onAgreementUiResult(list: ArrayList<Agreement>?, cont: CancellableContinuation<Boolean>) {
        LoggerImpl.d(AuthV4.TAG, "[Setup. on agreement result & finish}")

        val value = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        // A blank or unparsable stored value starts a new empty array. Whatever was stored before
        // is replaced at the next save.
        val agreementArray = if (value.isNullOrBlank()) {
            JSONArray()
        } else {
            try {
                JSONArray(value)
            } catch (e: Exception) {
                JSONArray()
            }
        }

        // category 에 따라 schema 값 저장
        if (list != null) {
            try {
                // 확인된 약관 결과를 저장
                var isAgreementFinish = false

                for (agreement in list) {
                    LoggerImpl.d(AuthV4.TAG, "[onAgreementResult] $agreement")

                    // An entry with neither type nor scheme is neither stored nor counted toward
                    // isAgreementFinish.
                    if (agreement.type.isNullOrBlank() && agreement.scheme.isNullOrBlank()) {
                        continue
                    }

                    val item = JSONObject()
                    item.put(HiveKeys.KEY_type, agreement.type)
                    item.put(HiveKeys.KEY_scheme, agreement.scheme)
                    item.put(HiveKeys.KEY_app_version, Android.getAppVersion())
                    item.put(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                    item.put(HiveKeys.KEY_country, agreement.country)
                    item.put(HiveKeys.KEY_language, Android.getLanguage())
                    item.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)

                    // 같은 타입의 약관이 이미 저장되어 있는 지 확인
                    var isSameKind = false
                    if (agreementArray.length() > 0) {
                        var i = 0
                        val length: Int = agreementArray.length()
                        while (i < length) {
                            val prevAgreement = agreementArray.optJSONObject(i)
                            if (prevAgreement != null) {
                                // "terms" can appear once per country, so it is matched on type
                                // and country. Every other type is kept once and replaced by type.
                                // Replacing at index i keeps the original order.
                                if (prevAgreement.optString("type") == agreement.type) {
                                    if ("terms" == agreement.type) {
                                        // Terms 와 같이 여러개가 저장 될 수 있는 경우 Country 비교
                                        if (prevAgreement.optString("country") == agreement.country) {
                                            agreementArray.put(i, item)
                                            isSameKind = true
                                            break
                                        }
                                    } else {
                                        // 그 외 Terms 와 같이 개별로 한개만 저장 되는 경우 Type 값으로 덮어쓰기
                                        agreementArray.put(i, item)
                                        isSameKind = true
                                        break
                                    }
                                }
                            }
                            i++
                        }
                    }

                    if (!isSameKind) {
                        agreementArray.put(item)
                    }
                    isAgreementFinish = true

                    // The scheme is parsed in its own try block, so a null or malformed scheme
                    // only skips the push step. The agreement item stays in the array.
                    try {
                        val scheme: String? = agreement.scheme
                        val uri = Uri.parse(scheme)
                        val parameterAgreement = uri.getQueryParameter("agreement")

                        var decodeString: JSONObject? = null
                        // The "agreement" query parameter is Base64 JSON. Push consent is
                        // forwarded only when its "item" object has a "push" key. A missing
                        // "night_push" counts as false.
                        val base64Data = parameterAgreement?.toByteArray()
                        if (base64Data != null) {
                            val decodeByte = StringUtil.toBase64Decode(base64Data)
                            if (decodeByte != null) {
                                decodeString = JSONObject(String(decodeByte))
                            }
                        }

                        if (decodeString != null) {
                            val itemJson = decodeString.optJSONObject("item")
                            if (itemJson != null && itemJson.has("push")) {
                                val push = itemJson.optBoolean("push", false)
                                val nightPush = itemJson.optBoolean("night_push", false)
                                PushImpl.onAgreement(agreement.show, Push.RemotePush(push, nightPush))
                            }
                        }
                    } catch (e: Exception) {
                        LoggerImpl.i(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST scheme parsing failed. - $e")
                    }
                }

                // The array is saved only when at least one entry was accepted in this call. The
                // sent list and both sent flags are cleared on every such save.
                if (agreementArray.length() > 0 && isAgreementFinish) {
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_AGREED_DATA, agreementArray.toString())
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST, "")
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT, "false")
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "false")
                    Property.INSTANCE.writeProperties()

                    LoggerImpl.d(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST added.")
                } else {
                    LoggerImpl.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST in onAgreementResult, agreement JsonArray length is ZERO")
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST exception in onAgreementResult: $e")
            }
        }

        // 처음 실행 후 에이전트 메시지에 동의하였다고 체크
        Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_AGREED_EVER, "true")
        Property.INSTANCE.writeProperties()

        onAgreementFinish(agreementArray, cont)
    }

    internal fun onCheckProviderFinish(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?, fApiName: String, listener: AuthV4.AuthV4CheckProviderListener?) {
        LoggerImpl.i(AuthV4.TAG, "onConnectFinish - \nresult: $result\nproviderInfo: $providerInfo")

        // Listener callbacks are always posted to the main looper, so they run on the UI thread
        // whatever thread finished the work.
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$result")
            listener?.onDeviceProviderInfo(result, providerInfo)
        }
    }

    internal fun onConnectFinish(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?, fApiName: String, listener: AuthV4.AuthV4ConnectListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onConnectFinish - \nresult: $result\nconflictPlayer: $conflictPlayer")
        LoggerImpl.iR(AuthV4.TAG, "onConnectFinish - \nresult: $result\nconflictPlayer: " + conflictPlayer?.playerId)

        // The field is read once, so the callback below uses the same player even if the field
        // changes meanwhile.
        val savePlayerInfo: AuthV4.PlayerInfo? = playerInfo

        if (result.isSuccess && savePlayerInfo != null) {
            val playerIdList = ArrayList<Long>()
            playerIdList.add(savePlayerInfo.playerId)

            // On success the connect callback waits for getProfile to finish. The profile result
            // is ignored, and the original connect result and conflictPlayer are passed on.
            getProfile(playerIdList, object : AuthV4.AuthV4GetProfileListener {
                override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
                    LoggerImpl.i(AuthV4.TAG, "onConnectResult - result: $result, playerId: " + savePlayerInfo.playerId)

                    mainLooperHandler.post {
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$result")

                        listener?.onAuthV4Connect(result, conflictPlayer)
                    }
                }
            })
        } else {
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$result")

                listener?.onAuthV4Connect(result, conflictPlayer)
            }
        }
    }

    internal fun onDisconnectFinish(result: ResultAPI, fApiName: String, listener: AuthV4.AuthV4DisconnectListener?) {
        LoggerImpl.i(AuthV4.TAG, "onDisconnectFinish - \nresult: $result")

        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$result")

            listener?.onAuthV4Disconnect(result)
        }
    }

    internal fun onMaintenanceFail(buttonAction: Auth.AuthMaintenanceActionType?) {
        LoggerImpl.i(AuthV4.TAG, "[Setup 3, 5 or 10. Maintenance Fail, Skip all processes remained]")

        // A null or unlisted action maps to AuthV4MaintenanceActionDefault_DoExit.
        val result = when (buttonAction) {
            Auth.AuthMaintenanceActionType.TIMEOVER -> ResultAPI(ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, "")
            Auth.AuthMaintenanceActionType.OPEN_URL -> ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, "")
            Auth.AuthMaintenanceActionType.EXIT -> ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, "")
            Auth.AuthMaintenanceActionType.DONE -> ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDone, "")
            else -> ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit, "")
        }
        onSetupFail(result)
    }

    private fun onSetupFail(resultApi: ResultAPI) {
        // Only the four *_DoExit codes reset memory. AuthV4MaintenanceActionDone and any other
        // failure keep the state.
        when (resultApi.code) {
            ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit  -> {
                memoryReset()
            }
            else -> {}
        }

        // A failed setup always reports autoSignIn false and a null did and provider list.
        mainLooperHandler.post {
            internalAuthV4SetupListener?.onAuthV4Setup(resultApi, false, null, null)
        }
    }

    private fun onSetupFinish(resultAPI: ResultAPI, autoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>?, cachedPlayerInfo: AuthV4.PlayerInfo?) {
        val msg = """
            [Setup. onSetupFinish]
            isAutoSignIn : $autoSignIn
            did : did
            providerList: ${providerTypeList.toString()}
        """.trimIndent()

        LoggerImpl.i(AuthV4.TAG, msg)

        // isSetup and isAutoSignIn change only on success. The setup listener is notified in both
        // cases.
        if (resultAPI.isSuccess) {
            this.isAutoSignIn = autoSignIn
            this.isSetup = true

            val account = HiveLifecycle.HiveAccount()
            account.vidType = "v4"
            // With no cached player, the Long? becomes the text "null" here.
            account.vid = cachedPlayerInfo?.playerId.toString()
            account.did = cachedPlayerInfo?.did
            account.accessToken = cachedPlayerInfo?.playerToken

            HiveLifecycle.onSetupFinished(ConfigurationImpl.providersFromHiveConfig, account, did)
        }

        mainLooperHandler.post {
            internalAuthV4SetupListener?.onAuthV4Setup(resultAPI, autoSignIn, did, providerTypeList)
        }
    }

    internal fun onSignInFinish(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?, fApiName: String, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onSignInFinish - \nresult: $result\nplayerInfo: $playerInfo")
        LoggerImpl.iR(AuthV4.TAG, "onSignInFinish - \nresult: $result\nplayerInfo: " + playerInfo?.playerId)

        // isInProgressSign is cleared on every path, so a new sign-in can start after any result.
        if (result.isSuccess && playerInfo != null) {
            this.isInProgressSign = false
            this.isAutoSignIn = true

            val isAgeU13OrGuest = Configuration.getAgeGateU13() || playerInfo.isGuest

            // Success is reported only after DeviceManagement.checkDevice calls back. Users under
            // 13 and guests are flagged to it.
            DeviceManagement.checkDevice(HiveActivity.recentActivity, HiveLifecycle.getAccount(), isAgeU13OrGuest) {
                mainLooperHandler.post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$result")

                    listener?.onAuthV4SignIn(result, playerInfo)
                }
            }
        }
        else {
            val code = result.code

            this.isInProgressSign = false

            // On AuthV4NeedSignIn, sign-out runs first. The listener then gets AuthV4NeedSignIn
            // whatever the sign-out result was.
            if (code == ResultAPI.Code.AuthV4NeedSignIn) {
                signOut(object : AuthV4.AuthV4SignOutListener {
                    override fun onAuthV4SignOut(result: ResultAPI) {
                        val signInResult = ResultAPI(ResultAPI.Code.AuthV4NeedSignIn, "")
                        mainLooperHandler.post {
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$signInResult")

                            listener?.onAuthV4SignIn(signInResult, playerInfo)
                        }
                    }
                })
            } else {
                mainLooperHandler.post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$result")

                    listener?.onAuthV4SignIn(result, playerInfo)
                }
            }
        }
    }

    internal fun onSignOutFinish(result: ResultAPI, fApiName: String, listener: AuthV4.AuthV4SignOutListener?) {
        LoggerImpl.i(AuthV4.TAG, "onSignOutFinish - \nresult: $result")

        when {
            // Auto sign-in is turned off and HiveLifecycle notified only on a successful sign-out.
            // The listener gets the result either way.
            result.isSuccess -> {
                this.isAutoSignIn = false
                HiveLifecycle.onSignOut()
            }
        }

        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$result")

            listener?.onAuthV4SignOut(result)
        }
    }
}
