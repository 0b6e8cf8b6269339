package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.StringUtil
import com.prilerex.hivecore.put
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.HiveGraph
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Util
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONArray
import org.json.JSONObject

class AuthV4Impl {
    companion object {
        internal var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null
        /**
         * This handler is bound to the main looper and is used to deliver listener callbacks on
         * the main thread.
         */
        internal val mainLooperHandler: Handler = Handler(Looper.getMainLooper())
    }

    private fun internalSelectConflictSwitch(
        localPlayerInfo : AuthV4.PlayerInfo,
        conflictProviderInfo: AuthV4.ProviderInfo,
        fApiName : String,
        listener : AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "internalSelectConflictSwitch")
        // Every linked provider except the one being switched to is logged out before signing in
        // with the conflicting provider.
        for (it in localPlayerInfo.providerInfoData.keys) {
            if (it == conflictProviderInfo.providerType) {
                continue
            }

            val providerAdapter = AuthV4ProviderAdapter.Companion.getInstance(it)

            if (providerAdapter == null) {
                val msg = "[internalSelectConflictSwitch] this provider type is invalid. : $it"
                LoggerImpl.w(AuthV4.TAG, msg)
                return
            }

            providerAdapter.logout(internalSelectConflictSwitchLogout())
        }

        // The stored conflict info is cleared before sign-in starts, so this conflict cannot be
        // chosen twice.
        AuthV4Impl.recentConflictPlayerInfo = null

        // switchOn.
        signInProvider(fApiName, conflictProviderInfo.providerType, listener)
    }

    internal fun internalShowChatbotInquiry(fApiName : String, additionalInfo : String, listener : AuthV4.AuthV4ShowChatbotInquiryListener) {
        // The session value is added to the graph defaults only when one is stored. Otherwise
        // earlier defaults are left as they were.
        Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)?.let {
            HiveGraph.addDefaultData("peppermint", it)
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, internalShowChatbotInquiryCallback(additionalInfo, fApiName, listener))
    }

    internal fun internalShowInquiry(fApiName : String, listener : AuthV4.AuthV4ShowInquiryListener) {
        Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)?.let {
            HiveGraph.addDefaultData("peppermint", it)
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, internalShowInquiryCallback(fApiName, listener))
    }

    internal fun internalShowMyInquiry(fApiName : String, listener: AuthV4.AuthV4ShowMyInquiryListener) {
        Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)?.let {
            HiveGraph.addDefaultData("peppermint", it)
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, internalShowMyInquiryCallback(fApiName, listener))
    }

    internal fun internalShowProfile(fApiName: String, activity: Activity, playerInfo : AuthV4.PlayerInfo, targetPlayerId : Long, listener: AuthV4.AuthV4ShowProfileListener) {
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val hiveProviderInfo = playerInfo.providerInfoData.get(AuthV4.ProviderType.HIVE)
        val hiveUserId = hiveProviderInfo?.providerUserId
        val sessionKey = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)

        val postData = JSONObject()
        // JSONObject.put can throw, and any failure while building the request body is reported as
        // AuthV4JsonException.
        try {
            postData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            postData.put(HiveKeys.KEY_did, did)
            postData.put(HiveKeys.KEY_sdk_version, "4.16.0.3")
            postData.put(HiveKeys.KEY_os_version, Android.osVersion)
            postData.put(HiveKeys.KEY_os_api_level, Android.osVersionCode.toString())
            postData.put(HiveKeys.KEY_os, Platform.platform)
            postData.put(HiveKeys.KEY_device_model, Android.deviceModel)
            postData.put(HiveKeys.KEY_country, Android.country)
            postData.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            postData.put(HiveKeys.KEY_player_id, playerInfo.playerId)
            // The player token and session key go into the body passed to the profile UI.
            postData.put(HiveKeys.KEY_authorization, playerInfo.playerToken)
            postData.put(HiveKeys.KEY_user_id, hiveUserId)
            postData.put(HiveKeys.KEY_session_key, sessionKey)
            postData.put(HiveKeys.KEY_is_ingame, "Y")
        }
        catch (e: java.lang.Exception) {
            val msg = "[showProfile] invalid post data. $e"
            LoggerImpl.w(AuthV4.TAG, msg)
            val resultError = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4JsonException, msg)
            // The failure is posted to the main looper, so the listener runs on the main thread as
            // in the success path. The UI is not launched.
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultError.toString())
                listener.onAuthV4ShowProfile(resultError)
            })
            return
        }

        val postDataString = postData.toString()

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(activity, intent, internalShowProfileCallback(targetPlayerId, postDataString, playerInfo, fApiName, listener))
    }

    internal fun internalSignInGuest(fApiName: String, recaptchaToken: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "internalSignInGuest")
        AuthV4Network.signIn(recaptchaToken, internalSignInGuestCallback(fApiName, listener))
    }

    private fun internalSignInPlayer(fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "internalSignInPlayer")
        val localPlayerInfoValue = Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
        val localPlayerInfo = AuthV4.PlayerInfo.deserialize(localPlayerInfoValue)

        // Saved player info that cannot be read is cleared and written to storage, so the next
        // attempt does not reuse it. The caller gets INVALID_PARAM.
        if (localPlayerInfo == null) {
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
            Property.INSTANCE.writeProperties()
            onSignInFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo, "invalid param (not exist saved player info."), null, fApiName, listener)
            return
        }

        AuthV4Network.signInPlayer(localPlayerInfo, internalSignInPlayerCallback(localPlayerInfo, fApiName, listener))
    }

    internal fun internalSignInProvider(provider : AuthV4ProviderAdapter, idpUserToken: String, player : String, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "internalSignInProvider")
        AuthV4Network.signInIdp(provider, idpUserToken, player, internalSignInProviderCallback(fApiName, listener, provider))
    }

    internal fun onAgreementFail(resultAPI : ResultAPI) {
        LoggerImpl.i(AuthV4.TAG, "[Setup 6. Agreement Fail, Skip all processes remained]")
        onSetupFail(resultAPI)
    }

    private fun onAgreementFinish(agreedList : JSONArray, continuation : CancellableContinuation<Boolean>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. save privacy list (age_gate_u13) & initialize 3rd party tracker]")
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)

        val hiveCountry = ConfigurationImpl.hiveCountry
        var scheme: String? = null

        // Entries that are null or not JSON objects are skipped rather than failing the whole
        // list.
        for (i in 0 until agreedList.length()) {
            val agreeItem = agreedList.optJSONObject(i)
            if (agreeItem == null) {
                continue
            }
            val agreeType = agreeItem.optString("type")
            val agreeCountry = agreeItem.optString("country")

            if (agreeType == "terms" && agreeCountry == hiveCountry) {
                scheme = agreeItem.optString("scheme")
                break
            }
        }

        // Runs only when a "terms" entry for the configured country was found, and the first match
        // wins. A missing query parameter, bad Base64 or bad JSON throws here and is only logged;
        // the continuation below still resumes with true.
        if (scheme.isNullOrBlank() == false) {
            try {
                val agreementQueryParam = Uri.parse(scheme).getQueryParameter("agreement")
                val agreement = agreementQueryParam?.let { StringUtil.toBase64Decode(it.toByteArray(), 4) }?.let { String(it) }?.let { JSONObject(it) }
                    ?: throw Exception("onAgreementFinish, Query Parameter 'agreement' is empty.")

                LoggerImpl.dL(AuthV4.TAG, "[Setup. Agreement Scheme (${hiveCountry}) ] : \n${agreement.toString(4)}\n")
                LoggerImpl.dR(AuthV4.TAG, "[Setup. Agreement Scheme (${hiveCountry}) ]")

                val item = agreement.optJSONObject("item")
                val ageGateU13 = item?.optInt("age_gate_u13")

                // optInt gives 0 for a missing key, so only an explicit 1 turns the age gate on.
                // This path never turns it off.
                if (ageGateU13 != null && ageGateU13 == 1) {
                    ConfigurationImpl.setAgeGateU13(true)
                }

                val privacyList = item?.optJSONObject("privacy_list")
                // Without a privacy_list the earlier hwIds values stay as they were. With one, any
                // flag missing from it is stored as false.
                if (privacyList != null) {
                    Android.hwIds[Android.HW_IDS_ANDROID_ID] = privacyList.optBoolean(Android.HW_IDS_ANDROID_ID, false)
                    Android.hwIds[Android.HW_IDS_IMEI] = privacyList.optBoolean(Android.HW_IDS_IMEI, false)
                    Android.hwIds[Android.HW_IDS_ADVERTISING_ID] = privacyList.optBoolean(Android.HW_IDS_ADVERTISING_ID, false)
                    Android.hwIds[Android.HW_IDS_IS_LIMIT_AD_TRACKING] = privacyList.optBoolean(Android.HW_IDS_IS_LIMIT_AD_TRACKING, false)
                    Android.hwIds[Android.HW_IDS_VENDOR_ID] = privacyList.optBoolean(Android.HW_IDS_VENDOR_ID, false)
                    Android.hwIds[Android.HW_IDS_DEVICE_TOKEN] = privacyList.optBoolean(Android.HW_IDS_DEVICE_TOKEN, false)
                    Android.hwIds[Android.HW_IDS_DEVICE_MODEL] = privacyList.optBoolean(Android.HW_IDS_DEVICE_MODEL, false)
                    Android.hwIds[Android.HW_IDS_MDN] = privacyList.optBoolean(Android.HW_IDS_MDN, false)
                    Android.hwIds[Android.HW_IDS_MCC] = privacyList.optBoolean(Android.HW_IDS_MCC, false)
                    Android.hwIds[Android.HW_IDS_MNC] = privacyList.optBoolean(Android.HW_IDS_MNC, false)

                    LoggerImpl.dL(AuthV4.TAG, "Setup. save privacy list : \n${Android.hwIds}")
                    LoggerImpl.dR(AuthV4.TAG, "Setup. save privacy list")
                }
            }
            catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[Setup. onAgreementFinish exception]\n    Target Scheme : ${scheme}\n    $e\n")
            }
        }

        // The listener is set on the UI thread because the decor view belongs to it. The let
        // yields Unit only when a decor view exists, so a null result means the listener was never
        // set.
        val systemUiVisibilityCall = HiveActivity.recentActivity.window?.decorView?.let { decor ->
            HiveActivity.recentActivity.runOnUiThread {
                Util.setOnSystemUiVisibilityChangeListener(decor)
            }
            return@let Unit
        }

        if (systemUiVisibilityCall == null) {
            LoggerImpl.i(AuthV4.TAG, "setSystemUiVisibility is not call.")
        }

        // isActive is false once the continuation is cancelled or already resumed. Resuming a
        // resumed continuation throws, so this guard keeps a late or repeated finish harmless.
        if (continuation.isActive) {
            continuation.resumeWith(Result.success<Boolean>(true))
        }
    }

    private fun onAgreementNotShowFinish(continuation : CancellableContinuation<Boolean>) {
        val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        // Null, blank and unparseable stored data all become an empty array. The finish step then
        // finds no scheme and only resumes the continuation.
        val agreedList = if (agreedData == null || agreedData.isBlank()) {
            JSONArray()
        }
        else {
            try {
                JSONArray(agreedData)
            }
            catch (e : Exception) {
                JSONArray()
            }
        }

        onAgreementFinish(agreedList, continuation)
    }
}
