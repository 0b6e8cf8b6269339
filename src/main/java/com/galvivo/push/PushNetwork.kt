/*
 * Builds and sends the push-related server requests for this SDK. Each method creates a `Protocol`
 * whose factory makes the matching response type, fills its parameters from the account, stored
 * properties, configuration or an incoming `Bundle`, then calls `request` and hands the response
 * object to the caller's callback. `tokens` and `agreementInfo` build the same identifier and app
 * objects. Only `tokens` can stop before sending: it does so when the push token or every account
 * identifier is missing. Errors while building parameters are logged and caught, so a request
 * still goes out with whatever parameters were set.
 */
package com.galvivo.push

import android.os.Bundle

import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.pushv4.AgreementInfo
import com.prilerex.hiveprotocol.pushv4.Opens
import com.prilerex.hiveprotocol.pushv4.SenderId
import com.prilerex.hiveprotocol.pushv4.Tokens
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

internal object PushNetwork {

    /**
     * Returns false without sending anything when no token is stored for the push type, or when
     * the account has no vid, uid or did. Otherwise it returns true once the request is issued,
     * and the callback receives the `Tokens` response.
     */
    fun tokens(account: HiveLifecycle.HiveAccount?, push: Push.RemotePush?, remotePushType: PushImpl.RemotePushType, logMessage: String, callback: (Tokens) -> Unit): Boolean {
        val protocol = Protocol { Tokens::class.java.newInstance() }
        try {
            val context = Configuration.context
            // A null account falls back to the current `HiveLifecycle.account`.
            val accountImpl = account ?: HiveLifecycle.account
            // Without an explicit `RemotePush`, both agreement flags come from stored properties
            // with a default of "false". `toBoolean` yields true only for "true", in any letter
            // case.
            val pushImpl = push ?: let {
                val isAgreeNotice = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "false").toBoolean()
                val isAgreeNight = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean()
                Push.RemotePush(isAgreeNotice, isAgreeNight)
            }

            // market
            var market: String? = null
            // registration Id
            var regId: String? = null
            // senderIds
            var senderIds: JSONArray? = null
            // Each push type picks a market name and the property key that holds its token, and
            // only FCM adds sender IDs. Any other type leaves regId null, so the check below
            // returns false.
            when (remotePushType) {
                // fcm
                PushImpl.RemotePushType.FCM -> {
                    market = "google"

                    // regId
                    regId = Property.INSTANCE.getValue(PushKeys.REGID_FCM)

                    // senderIds
                    PushConfig.loadSenderIDs(context)?.let {
                        // When `loadSenderIDs` returns null, senderIds stays null and is passed as
                        // a null parameter.
                        senderIds = JSONArray().apply { it.forEach { id -> put(id) } }
                    }
                }

                // adm
                PushImpl.RemotePushType.ADM -> {
                    market = "amazon"
                    // regId
                    regId = Property.INSTANCE.getValue(PushKeys.REGID_AMAZON)
                }

                // fa2u
                PushImpl.RemotePushType.FA2U -> {
                    market = "facebook"
                    // regId
                    regId = Property.INSTANCE.getValue(PushKeys.REGID_FACEBOOK)
                }

                else -> {}
            }
            // The safe call makes this true for both null and blank tokens. For null, null !=
            // false is true, so it returns; for "abc", false != false is false, so it continues.
            if (regId?.isBlank() != false) {
                LoggerImpl.w(Push.TAG, "[PushNetwork.tokens] Push ($remotePushType) regId is empty.")
                return false
            }

            // device
            val device = JSONObject()
            try {
                device.put(KEY_country, Android.getCountry())
                device.put(KEY_language, Android.getLanguage())
                device.put(KEY_model, Android.getDeviceModel())
            } catch (e: Exception) {
                LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (device) Exception: $e")
            }

            // identifier
            val identifier = JSONObject()
            try {
                // The vid is sent as vid for "v1" and as playerId for "v4". Any other vidType
                // sends neither.
                if (accountImpl.vidType == "v1") identifier.put(KEY_vid, accountImpl.vid)
                else if (accountImpl.vidType == "v4") identifier.put(KEY_playerId, accountImpl.vid)
                if (accountImpl.uid?.isNotBlank() == true) identifier.put(KEY_uid, accountImpl.uid)
                // If the account has no usable did, the stored DID is used instead and written
                // back onto the account object, so later calls on the same account see it
                // directly.
                if (accountImpl.did?.isNotBlank() == true) identifier.put(KEY_did, accountImpl.did)
                else Property.INSTANCE.getValue(AuthKeys.DID)?.takeIf { it.isNotBlank() }?.let {
                    identifier.put(KEY_did, it)
                    accountImpl.did = it
                }
            } catch (e: Exception) {
                LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (identifier) Exception: $e")
            }
            // This runs after the DID fallback, so a stored DID is enough to pass. It tests only
            // for null, so a blank uid still counts as present here even though it was not added
            // to identifier.
            if (accountImpl.vid == null && accountImpl.uid == null && accountImpl.did == null) {
                LoggerImpl.w(Push.TAG, "[PushNetwork.tokens] Push ($remotePushType) identifier is empty.")
                return false
            }

            // agreement
            val agreement = JSONObject()
            try {
                // The agreement flags are sent as 1 or 0 rather than as JSON booleans.
                agreement.put(KEY_notice, if (pushImpl.isAgreeNotice) 1 else 0)
                agreement.put(KEY_night, if (pushImpl.isAgreeNight) 1 else 0)
            } catch (e: Exception) {
                LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (agreement) Exception: $e")
            }

            // app
            val app = JSONObject()
            try {
                app.put(KEY_appid, ConfigurationImpl.getAppId())
                app.put(KEY_version, Android.getAppVersion())
                app.put(KEY_sdk_version, Configuration.getHiveSDKVersion())
                app.put(KEY_game_language, ConfigurationImpl.getHiveLanguage())
                app.put(KEY_server_id, ConfigurationImpl.getServerId())
            } catch (e: Exception) {
                LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (app) Exception: $e")
            }

            // timezone
            val timezone = ConfigurationImpl.getHiveTimeZone()

            // log
            val log = JSONObject()
            try {
                // Milliseconds are converted to whole seconds by integer division, so 12345678 ms
                // becomes 12345.
                val timestamp = System.currentTimeMillis() / 1000
                log.put(KEY_msg, logMessage)
                log.put(KEY_timestamp, timestamp)
            } catch (e: Exception) {
                LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (log) Exception: $e")
            }

            // 요청 파라미터
            protocol.setParam(KEY_os, "android")
            protocol.setParam(KEY_market, market)
            protocol.setParam(KEY_token, regId)
            protocol.setParam(KEY_senderIds, senderIds)
            protocol.setParam(KEY_device, device)
            protocol.setParam(KEY_identifier, identifier)
            protocol.setParam(KEY_agreement, agreement)
            protocol.setParam(KEY_app, app)
            protocol.setParam(KEY_timezone, timezone)
            protocol.setParam(KEY_log, log)
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] tokens Exception: $e")
        }
        // This is reached even when the outer catch ran, so the request may go out with only the
        // parameters set before the failure.
        protocol.request { callback(this) }
        return true
    }

    /**
     * Builds the same identifier and app objects as `tokens`, but has no empty-identifier check
     * and always sends the request. The callback receives the `AgreementInfo` response.
     */
    fun agreementInfo(account: HiveLifecycle.HiveAccount?, callback: (AgreementInfo) -> Unit) {
        val protocol = Protocol { AgreementInfo::class.java.newInstance() }
        // identifier
        val identifier = JSONObject()
        try {
            // A null account falls back to the current `HiveLifecycle.account`, and the stored DID
            // fallback below can set did on that shared object.
            val accountImpl = account ?: HiveLifecycle.account
            if (accountImpl.vidType == "v1") identifier.put(KEY_vid, accountImpl.vid)
            else if (accountImpl.vidType == "v4") identifier.put(KEY_playerId, accountImpl.vid)
            if (accountImpl.uid?.isNotBlank() == true) identifier.put(KEY_uid, accountImpl.uid)
            if (accountImpl.did?.isNotBlank() == true) identifier.put(KEY_did, accountImpl.did)
            else Property.INSTANCE.getValue(AuthKeys.DID)?.takeIf { it.isNotBlank() }?.let {
                identifier.put(KEY_did, it)
                accountImpl.did = it
            }
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (identifier) Exception: $e")
        }

        // app
        val app = JSONObject()
        try {
            app.put(KEY_appid, ConfigurationImpl.getAppId())
            app.put(KEY_version, Android.getAppVersion())
            app.put(KEY_sdk_version, Configuration.getHiveSDKVersion())
            app.put(KEY_game_language, ConfigurationImpl.getHiveLanguage())
            app.put(KEY_server_id, ConfigurationImpl.getServerId())
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (app) Exception: $e")
        }

        // 요청 파라미터
        try {
            protocol.setParam(KEY_identifier, identifier)
            protocol.setParam(KEY_app, app)
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] agreementInfo Exception: $e")
        }
        protocol.request { callback(this) }
    }

    /**
     * Forwards the JSON carried in the Bundle's "open" string as request parameters, one per
     * top-level key. If the extra is absent, the request is sent with no parameters. If parsing
     * fails, it is sent with none, and a failure part-way through the keys leaves those copied so
     * far.
     */
    fun opens(data: Bundle, callback: (Opens) -> Unit) {
        val protocol = Protocol { Opens::class.java.newInstance() }
        try {
            val open = data.getString("open")
            if (open != null) {
                val jsonObj = JSONObject(open)
                val iter = jsonObj.keys()
                while (iter.hasNext()) {
                    val key = iter.next()
                    // Values keep their JSON types, so nested objects and arrays are passed as
                    // `JSONObject` or `JSONArray`, not as strings.
                    protocol.setParam(key, jsonObj.get(key))
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] opens Exception: $e")
        }
        protocol.request { callback(this) }
    }

    /**
     * Sends only the app id. The callback gets the response together with its sender ID list,
     * which may be null.
     */
    fun senderId(callback: (SenderId, senderIds: ArrayList<String>?) -> Unit) {
        val protocol = Protocol { SenderId::class.java.newInstance() }
        try {
            protocol.setParam(KEY_appid, ConfigurationImpl.getAppId())
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushNetwork] sender Exception: $e")
        }
        protocol.request {
            callback(this, response.senderIds)
        }
    }

}
