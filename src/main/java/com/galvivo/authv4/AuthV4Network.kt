/*
 * Builds and sends the client's requests to the auth, provision, profile and membership server
 * APIs, and turns their replies into ResultAPI values. Each method reads app configuration, device
 * properties and stored values, such as the DID and the saved agreement data, into a Protocol
 * through setParam and setHeader. The callback forms then pass the caller's callback to request
 * inside a handler object; the suspend forms await request() and return a Triple of ResultAPI, raw
 * reply and a parsed list. Every response family maps its code through the one private
 * toResultAPI, which the nested objects reach with with(AuthV4Network). Exceptions thrown while
 * filling parameters are only logged, so the request still goes out with whatever was set before
 * the failure, and calls made for a player carry its playerToken as the Authorization header.
 */
package com.galvivo.authv4

import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.Base64

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.Result
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.authv4.AuthV4.AuthV4Response
import com.prilerex.hiveprotocol.authv4.Blacklist
import com.prilerex.hiveprotocol.authv4.Connect
import com.prilerex.hiveprotocol.authv4.CustomAuthSignInIdp
import com.prilerex.hiveprotocol.authv4.Disconnect
import com.prilerex.hiveprotocol.authv4.AuthIdp
import com.prilerex.hiveprotocol.authv4.AuthIdpToken
import com.prilerex.hiveprotocol.authv4.TalkPlusGetToken
import com.prilerex.hiveprotocol.authv4.GetIdpUid
import com.prilerex.hiveprotocol.authv4.GetPolicy
import com.prilerex.hiveprotocol.authv4.Idp
import com.prilerex.hiveprotocol.authv4.IsGamerId
import com.prilerex.hiveprotocol.authv4.SelectIdp
import com.prilerex.hiveprotocol.authv4.SignIn
import com.prilerex.hiveprotocol.authv4.SignInIdp
import com.prilerex.hiveprotocol.authv4.SignInPlayer
import com.prilerex.hiveprotocol.membership.GetSession
import com.prilerex.hiveprotocol.membership.Membership.MembershipResponse
import com.prilerex.hiveprotocol.profileapi.GetPlayer
import com.prilerex.hiveprotocol.profileapi.ProfileApi.ProfileApiResponse
import com.prilerex.hiveprotocol.profileapi.Upload
import com.prilerex.hiveprotocol.profileapi.UploadFile
import com.prilerex.hiveprotocol.provision.AddDownload
import com.prilerex.hiveprotocol.provision.AddSetInfo
import com.prilerex.hiveprotocol.provision.GetAgreement
import com.prilerex.hiveprotocol.provision.GetBlockedCountry
import com.prilerex.hiveprotocol.provision.GetMaintenance
import com.prilerex.hiveprotocol.provision.GetWhitelistDomain
import com.prilerex.hiveprotocol.provision.Integration
import com.prilerex.hiveprotocol.provision.MetadataInitInteraction
import com.prilerex.hiveprotocol.provision.Provision.ProvisionResponse
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceExtraButton
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl.AuthV4MaintenanceInfoInternal
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Util

import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 *
 * AuthV4 전용 네트워크 모듈
 *
 */
object AuthV4Network {

    /**
     * IO dispatcher used by the callback form of Provision.getMetadataInitInteraction. That method
     * launches a fresh CoroutineScope on it for each call, so both the suspending request and the
     * callback run on an IO thread rather than the caller's.
     */
    private val ioDispatcher = Dispatchers.IO

    /**
     * A transport failure wins over any code: when result.isFailure, the network message is
     * returned and resultCode is ignored. Otherwise the code is grouped by its thousands digit
     * using integer division, and a few exact codes inside a group are singled out. Groups not
     * listed (3, 5, 6, and 9 or above) all become a server response error.
     */
    private fun toResultAPI(result: Result, resultCode: Int, resultMsg: String): ResultAPI {
        return if(result.isFailure) {
            ResultAPI(ResultAPI.NETWORK, Code.AuthV4NetworkError, result.message)

        } else {
            // Examples: 1002 / 1000 = 1 gives CONFLICT_PLAYER, 2300 / 1000 = 2 gives SUCCESS with
            // Code.RefundUser, and 4002 gives INVALID_PARAM. Kotlin integer division truncates
            // toward zero, so a code from -999 to -1 lands in group 0 and, not being 0, becomes
            // RESPONSE_FAIL; -1000 or below falls to the else branch.
            when(resultCode / 1000) {
                0 -> {
                    // Only an exact 0 is success in this group; codes 1 to 999 are treated as
                    // server response errors, and the server's message is kept.
                    if(resultCode != 0) {
                        ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4ServerResponseError, resultMsg)
                    } else {
                        ResultAPI(ResultAPI.SUCCESS, Code.Success, resultMsg)
                    }
                }
                // 1002 is the one conflict code; every other 1xxx code, for example 1001, reports
                // that the user is already authorized.
                1 -> if(resultCode == 1002) {
                    ResultAPI(ResultAPI.CONFLICT_PLAYER, Code.AuthV4ConflictPlayer, resultMsg)
                } else {
                    ResultAPI(ResultAPI.AUTHORIZED, Code.AuthV4AlreadyAuthorized, resultMsg)
                }
                // Most 2xxx codes are blacklist results, but 2300 and 2004 count as success, so
                // callers that test isSuccess carry on for those two. Of the two, only 2300 has
                // its own Code value.
                2 -> when(resultCode) {
                    2300 -> ResultAPI(ResultAPI.SUCCESS, Code.RefundUser, resultMsg)
                    2004 -> ResultAPI(ResultAPI.SUCCESS, Code.Success, resultMsg)
                    else -> ResultAPI(ResultAPI.BLACKLIST, Code.AuthV4UserInBlacklist, resultMsg)
                }
                // Only 4002 is reported as an invalid certification parameter; any other 4xxx code
                // is a generic server response error.
                4 -> when(resultCode) {
                    4002 -> ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidCertification, resultMsg)
                    else -> ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4ServerResponseError, resultMsg)
                }
                // Every 7xxx code, with no exceptions, is reported as an invalid session.
                7 -> ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4InvalidSession, resultMsg)
                // 8005 is the single 8xxx code treated as success; the rest are server response
                // errors.
                8 -> when(resultCode) {
                    8005 -> ResultAPI(ResultAPI.SUCCESS, Code.Success, resultMsg)
                    else -> ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4ServerResponseError, resultMsg)
                }
                else -> ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4ServerResponseError, resultMsg)
            }
        }
    }

    /**
     * These four extensions only forward the reply's result, code and message to the private
     * mapper, so all response families share one code table. Because they are members of this
     * object, they are in scope only inside AuthV4Network or inside a with(AuthV4Network) block,
     * which is why the Provision methods wrap their calls that way.
     */
    fun AuthV4Response.toResultAPI(): ResultAPI = toResultAPI(this.result, this.resultCode, this.resultMsg)

    fun MembershipResponse.toResultAPI(): ResultAPI = toResultAPI(this.result, this.resultCode, this.resultMsg)

    fun ProfileApiResponse.toResultAPI(): ResultAPI = toResultAPI(this.result, this.resultCode, this.resultMsg)

    fun ProvisionResponse.toResultAPI(): ResultAPI = toResultAPI(this.result, this.resultCode, this.resultMsg)

    /**
     * Builds a JSON body and returns it without sending anything; the caller decides where it is
     * posted. It reads the same configuration sources as the Protocol builders, but writes
     * directly into a JSONObject instead of going through setParam, and it catches no exception.
     */
    fun getGamerIdWebViewPostData(idpUserId: String, signature: String): JSONObject {
        val json = JSONObject().putCI()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        json.put(KEY_appid, ConfigurationImpl.getAppId())
        json.put(KEY_did, did)
        json.put(KEY_sdk_version, "4.16.0.3")
        json.put(KEY_os_version, Android.getOSVersion())
        // The os value is a fixed literal here, while the Protocol builders in this object send
        // Platform.platform.
        json.put(KEY_os, "A")
        json.put(KEY_device_model, Android.getDeviceModel())
        json.put(KEY_hive_country, ConfigurationImpl.getHiveCountry())
        json.put(KEY_game_language, ConfigurationImpl.getHiveLanguage())
        // A blank idpUserId leaves the key out entirely rather than sending an empty value. The
        // signature below is always written, even when it is empty.
        if(idpUserId.isNotBlank()) json.put(KEY_idp_user_id, idpUserId)
        json.put(KEY_signature, signature)
        return json
    }



    /**
     * Shared body of the two public isGamerId overloads. The callback gets whether the reply is a
     * usable gamer id, with the response's signature and url.
     */
    private fun isGamerId(
        idpId: String?,
        idpUserId: String?,
        customAuthKey: String?,
        callback: (result: ResultAPI, resultData: Boolean, idpResponse: String, agreement: String) -> Unit
    ) {
        val protocol = Protocol<IsGamerId>()
        try {
            protocol.apply {
                setParam(KEY_appid, ConfigurationImpl.getAppId())
                setParam(KEY_hive_country, ConfigurationImpl.getHiveCountry())

                // Each identifier is sent only when it is non-null and non-blank. The provider
                // overload therefore sends idp_id and idp_user_id, and the auth-key overload sends
                // only custom_auth_key. If a caller passes blanks, the request carries just appid
                // and hive_country.
                if(!idpId.isNullOrBlank()) setParam(KEY_idp_id, idpId)
                if(!idpUserId.isNullOrBlank()) setParam(KEY_idp_user_id, idpUserId)
                if(!customAuthKey.isNullOrBlank()) setParam(KEY_custom_auth_key, customAuthKey)
            }
        } catch (e: Exception) {
            // A failure while filling parameters is logged and swallowed. The request below is
            // still made, and it may lack every parameter after the one that threw.
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] isGamerId Exception: $e")
        }

        // This method returns nothing; its outcome reaches the caller only through the callback
        // held by the handler.
        protocol.request(AuthV4NetworkIsGamerIdHandler(callback))
    }




    /**
     * Sends an IdP authorization code, with the redirect URI, for the given provider type; the
     * callback receives an idp user id and token. Unlike most builders here, it takes sdk_version
     * from Configuration.sdkVersion and sends the game language under KEY_gameLanguage rather than
     * KEY_game_language.
     */
    fun getAuthIdpToken(idpType: ProviderType, code: String, redirectUri: String, callback: (result: ResultAPI, idpUserId: String, idpToken: String) -> Unit) {
        val protocol = Protocol<AuthIdpToken>()
        try {
            protocol.apply {
                setParam(KEY_appid, ConfigurationImpl.getAppId())
                setParam(KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
                setParam(KEY_sdk_version, Configuration.sdkVersion)
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_country, Android.getCountry())
                setParam(KEY_gameLanguage, ConfigurationImpl.getHiveLanguage())

                // The code and redirectUri are sent as given; nothing here checks them for blank
                // values.
                setParam(KEY_idp_code, code)
                setParam(KEY_idp_id, idpType.getValue())
                setParam(KEY_redirect_uri, redirectUri)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getAuthIdpToken Exception: $e")
        }

        protocol.request(AuthV4NetworkGetAuthIdpTokenHandler(callback))
    }



    /**
     * Authenticates with an IdP user id and token for idpType and passes the caller's player
     * string unchanged. The parameters are those of getAuthIdpToken plus the idp token and player
     * fields. The callback receives a player id, idp user id, idp id and a nullable PlayerInfo.
     */
    fun getAuthIdp(
        idpType: ProviderType,
        userId: String,
        token: String,
        player: String,
        callback: (result: ResultAPI, playerId: Long, idpUserId: String, idpId: String, authPlayer: PlayerInfo?) -> Unit
    ) {
        val protocol = Protocol<AuthIdp>()
        try {
            protocol.apply {
                setParam(KEY_appid, ConfigurationImpl.getAppId())
                setParam(KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
                setParam(KEY_sdk_version, Configuration.sdkVersion)
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_country, Android.getCountry())
                setParam(KEY_gameLanguage, ConfigurationImpl.getHiveLanguage())
                setParam(KEY_idp_user_id, userId)
                setParam(KEY_idp_id, idpType.getValue())
                setParam(KEY_idp_token, token)
                setParam(KEY_player, player)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getAuthIdp Exception: $e")
        }

        protocol.request(AuthIdpCallback(callback))
    }

    /**
     * Signs in with a custom authentication key instead of an IdP token and sends the stored
     * agreement data and the player string with it. The callback gets the raw CustomAuthSignInIdp
     * reply and a nullable PlayerInfo as well.
     */
    fun customAuthSignInIdp(
        authKey: String,
        player: String,
        callback: (result: ResultAPI, customAuthIdpSignInInfo: CustomAuthSignInIdp, playerInfo: PlayerInfo?, idpId: String?) -> Unit
    ) {
        val protocol = Protocol<CustomAuthSignInIdp>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        // The agreed data is stored as a JSON array string. A null or blank value, or one that
        // does not parse as a JSONArray (for example a JSON object string), is treated as absent
        // and does not fail the call; only the parse failure is logged.
        val strAgreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        val agreedData = try {
            if(strAgreedData.isNullOrBlank()) null else JSONArray(strAgreedData)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
            null
        }

        try {
            protocol.apply {
                setParam(KEY_appid, ConfigurationImpl.getAppId())
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, "4.16.0.3")
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os_api_level, Android.getOSVersionCode())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.getDeviceModel())
                setParam(KEY_country, Android.getCountry())
                setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
                setParam(KEY_custom_auth_key, authKey)
                // The agreement key is always present: when nothing usable is stored, it is sent
                // as JSON null, so the server sees an explicit null rather than a missing field.
                if(agreedData != null) {
                    setParam(KEY_agreement, agreedData)
                } else {
                    setParam(KEY_agreement, JSONObject.NULL)
                }
                setParam(KEY_player, player)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] customAuthSignIn Exception: $e")
        }

        // The last argument is the idp id of the signed-in account, null when the reply had none.
        protocol.request(CustomAuthSignInIdpCallback(callback))
    }



    /**
     * Suspends until the server returns the IdP list for this app and device. It returns the
     * mapped result, the raw Idp reply and the provider types it could recognise. The list is
     * empty whenever the response is not a success or carries no data.
     */
    suspend fun idp(): Triple<ResultAPI, Idp, ArrayList<ProviderType>> {
        val protocol = Protocol<Idp>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        val strAgreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        val agreedData = try {
            if(strAgreedData.isNullOrBlank()) null else JSONArray(strAgreedData)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
            null
        }

        try {
            protocol.apply {
                setParam(KEY_appid, ConfigurationImpl.getAppId())
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, "4.16.0.3")
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os_api_level, Android.getOSVersionCode())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.getDeviceModel())
                setParam(KEY_country, Android.getCountry())
                setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())

                if(agreedData != null) {
                    setParam(KEY_agreement, agreedData)
                } else {
                    setParam(KEY_agreement, JSONObject.NULL)
                }
            }
        } catch (e:Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] idp Exception: $e")
        }

        // Unlike the callback methods, this awaits request() directly, so it must be called from a
        // coroutine.
        val idp = protocol.request()
        val idpList = arrayListOf<ProviderType>()
        if(idp.response.isSuccess()) {
            // Each entry must be an object with a string "idp_id". An entry that is not an object,
            // or that lacks that key, throws; it is logged and skipped, and the loop goes on with
            // the next index. An id that ProviderType.getProviderType does not know yields null
            // and is left out silently. Example: with three entries, where the second is malformed
            // and the third names an unknown id, idpList holds one type.
            idp.response.data?.also { jsonArray ->
                val maxIndex = jsonArray.length() - 1
                // An empty array gives maxIndex -1, so no index is read and the list stays empty.
                if(maxIndex > -1) {
                    for(index in 0..maxIndex) {
                        try {
                            val idpId = jsonArray.getJSONObject(index).getString("idp_id")
                            val providerType = ProviderType.getProviderType(idpId)

                            providerType?.also { type ->
                                idpList.add(type)
                            }
                        } catch (e: Exception) {
                            LoggerImpl.w("invaild provider info. : $jsonArray")
                        }
                    }
                }
            }
        }

        // The ResultAPI comes from the response code alone; dropped or unknown entries do not
        // change it.
        return Triple(idp.response.toResultAPI(), idp, idpList)
    }



    /**
     * Settles a conflict between the signed-in player and another player who holds the same IdP
     * account. The top-level player_id names the signed-in player, while the nested player object
     * carries the conflicting player's id with the provider's id and user id. The request is
     * authorized with the signed-in player's token.
     */
    fun selectIdp(
        playerInfo: PlayerInfo,
        conflictPlayer: PlayerInfo,
        providerInfo: ProviderInfo,
        callback: (result: ResultAPI, selectIdpResult: SelectIdp, playerInfo: PlayerInfo) -> Unit
    ) {
        val protocol = Protocol<SelectIdp>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        try {
            protocol.apply {
                setParam(KEY_appid, ConfigurationImpl.getAppId())
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, "4.16.0.3")
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os_api_level, Android.getOSVersionCode())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.getDeviceModel())
                setParam(KEY_country, Android.getCountry())
                setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())

                setParam(KEY_idp_id, providerInfo.providerType.getValue())
                setParam(KEY_idp_user_id, providerInfo.providerUserId)
                setParam(KEY_player_id, playerInfo.playerId)
                // Fields of the nested object are written with put, not setParam, so they travel
                // together as one player value.
                setParam(KEY_player, JSONObject().apply {
                    put(KEY_player_id, conflictPlayer.playerId)
                    put(KEY_idp_id, providerInfo.providerType.getValue())
                    put(KEY_idp_user_id, providerInfo.providerUserId)
                })

                setHeader(KEY_Authorization, playerInfo.playerToken)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] selectIdp Exception: $e")
        }

        // The signed-in player is handed back with the response.
        protocol.request(AuthV4NetworkSelectIdpHandler(callback, playerInfo))
    }



    /**
     * Signs in without an IdP and sends the device fields, the stored agreement data and the
     * optional recaptcha token. The callback gets the raw SignIn reply and a PlayerInfo that may
     * be null.
     */
    fun signIn(
        recaptchaToken: String?,
        callback: (result: ResultAPI, response: SignIn, playerInfo: PlayerInfo?) -> Unit
    ) {
        val protocol = Protocol<SignIn>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        val strAgreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        val agreedData = try {
            if(strAgreedData.isNullOrBlank()) null else JSONArray(strAgreedData)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
            null
        }

        try {
            protocol.apply {
                setParam(KEY_appid, ConfigurationImpl.getAppId())
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, "4.16.0.3")
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os_api_level, Android.getOSVersionCode())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.getDeviceModel())
                setParam(KEY_country, Android.getCountry())
                setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())

                if(agreedData != null) {
                    setParam(KEY_agreement, agreedData)
                } else {
                    setParam(KEY_agreement, JSONObject.NULL)
                }

                // recaptchaToken is passed to setParam even when it is null; no null check is made
                // here.
                setParam(KEY_recaptcha_token, recaptchaToken)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] agreement Exception: $e")
        }

        protocol.request(AuthV4SignInCallback(callback))
    }



    /**
     * Signs in through an IdP adapter. The provider id, user id and app id come from the adapter,
     * but the token is the idpUserToken argument, so the caller chooses which token is sent. The
     * stored agreement data and the player string go with it.
     */
    fun signInIdp(
        provider: AuthV4ProviderAdapter,
        idpUserToken: String,
        player: String,
        callback: (result: ResultAPI, response: SignInIdp, playerInfo: PlayerInfo?) -> Unit
    ) {
        val protocol = Protocol<SignInIdp>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        val strAgreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        val agreedData = try {
            if(strAgreedData.isNullOrBlank()) null else JSONArray(strAgreedData)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
            null
        }

        try {
            protocol.apply {
                setParam(KEY_appid, ConfigurationImpl.getAppId())
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, "4.16.0.3")
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os_api_level, Android.getOSVersionCode())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.getDeviceModel())
                setParam(KEY_country, Android.getCountry())
                setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())

                setParam(KEY_idp_id, provider.idpType.getValue())
                setParam(KEY_idp_user_id, provider.userId)
                setParam(KEY_idp_token, idpUserToken)
                setParam(KEY_idp_appid, provider.idpAppId)
                if (agreedData != null) {
                    setParam(KEY_agreement, agreedData)
                } else {
                    setParam(KEY_agreement, JSONObject.NULL)
                }
                setParam(KEY_player, player)

                // The two pgs fields from the adapter are added only for the Google provider, and
                // only when ConfigurationImpl.getAndroidOnPc() and canAccessGoogleGamesV2() are
                // both true. In every other case they are omitted rather than sent as nulls.
                if(provider.idpType == ProviderType.GOOGLE) {
                    if(ConfigurationImpl.getAndroidOnPc()) {
                        if(ConfigurationImpl.canAccessGoogleGamesV2()) {
                            setParam(KEY_pgs_player_id, provider.pgsPlayerIdWithGoogleV2)
                            setParam(KEY_pgs_code, provider.pgsServerAccessCodeWithGoogleV2)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] signInIdp Exception: $e")
        }

        protocol.request(AuthV4SignInIdpCallback(callback))
    }

    /**
     * Signs in again as an already known player: player_id is that player's id and the
     * Authorization header is its token. The stored agreement data goes with it, and the handler
     * is given the protocol and playerInfo as well as the callback.
     */
    fun signInPlayer(
        playerInfo: PlayerInfo,
        callback: (result: ResultAPI, response: SignInPlayer, playerInfo: PlayerInfo) -> Unit
    ) {
        val protocol = Protocol<SignInPlayer>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        val strAgreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        val agreedData = try {
            if(strAgreedData.isNullOrBlank()) null else JSONArray(strAgreedData)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
            null
        }

        try {
            protocol.apply {
                setParam(KEY_appid, ConfigurationImpl.getAppId())
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, "4.16.0.3")
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os_api_level, Android.getOSVersionCode())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.getDeviceModel())
                setParam(KEY_country, Android.getCountry())
                setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
                setParam(KEY_player_id, playerInfo.playerId)

                if (agreedData != null) {
                    setParam(KEY_agreement, agreedData)
                } else {
                    setParam(KEY_agreement, JSONObject.NULL)
                }

                setHeader(KEY_Authorization, playerInfo.playerToken)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] authSignInPlayer Exception: $e")
        }

        // The stored player gets the provider list of the reply.
        protocol.request(AuthV4SignInPlayerCallback(protocol, callback, playerInfo))
    }

    /**
     * Links an IdP account to the signed-in player. Unlike signInIdp, it takes the token from
     * provider.userToken, so the adapter must already hold the token to send. The callback's third
     * argument is a nullable PlayerInfo for a conflicting player.
     */
    fun connect(
        playerInfo: PlayerInfo,
        provider: AuthV4ProviderAdapter,
        callback: (result: ResultAPI, connectResult: Connect, conflictPlayerInfo: PlayerInfo?) -> Unit
    ) {
        val protocol = Protocol<Connect>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        try {
            protocol.apply {
                setParam(KEY_appid, ConfigurationImpl.getAppId())
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, "4.16.0.3")
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os_api_level, Android.getOSVersionCode())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.getDeviceModel())
                setParam(KEY_country, Android.getCountry())
                setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())

                setParam(KEY_idp_id, provider.idpType.getValue())
                setParam(KEY_idp_user_id, provider.userId)
                setParam(KEY_idp_token, provider.userToken)
                setParam(KEY_player_id, playerInfo.playerId)
                // idp_appid comes from the adapter as in signInIdp, so both calls identify the
                // provider app the same way.
                setParam(KEY_idp_appid, provider.idpAppId)

                setHeader(KEY_Authorization, playerInfo.playerToken)

                // The same Google-on-PC condition as in signInIdp adds the pgs fields; the two
                // blocks have to change together to keep both requests alike.
                if(provider.idpType == ProviderType.GOOGLE) {
                    if(ConfigurationImpl.getAndroidOnPc()) {
                        if(ConfigurationImpl.canAccessGoogleGamesV2()) {
                            setParam(KEY_pgs_player_id, provider.pgsPlayerIdWithGoogleV2)
                            setParam(KEY_pgs_code, provider.pgsServerAccessCodeWithGoogleV2)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] connect Exception: $e")
        }

        protocol.request(ConnectCallback(callback))
    }

    /**
     * Unlinks the given provider from the player, identifying it by provider type, user id and
     * providerAppId, and authorizes with the player's token. No agreement data is sent.
     */
    fun disconnect(
        playerInfo: PlayerInfo,
        providerInfo: ProviderInfo,
        callback: (result: ResultAPI, disconnectResult: Disconnect) -> Unit
    ) {
        val protocol = Protocol<Disconnect>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        try {
            protocol.apply {
                setParam(KEY_appid, ConfigurationImpl.getAppId())
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, "4.16.0.3")
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os_api_level, Android.getOSVersionCode())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.getDeviceModel())
                setParam(KEY_country, Android.getCountry())
                setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())

                setParam(KEY_idp_id, providerInfo.providerType.getValue())
                setParam(KEY_idp_user_id, providerInfo.providerUserId)
                setParam(KEY_player_id, playerInfo.playerId)
                setParam(KEY_idp_appid, providerInfo.providerAppId)

                setHeader(KEY_Authorization, playerInfo.playerToken)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] disconnect Exception: $e")
        }

        // The lambda runs with the Disconnect reply as its receiver, so response and this both
        // refer to that reply. The mapped result and the reply go straight to the callback with no
        // further parsing.
        protocol.request { callback.invoke(response.toResultAPI(), this) }
    }



    /**
     * Fetches a policy of the named type for the player. It sends only appid, player_id and
     * policy_type, with the player's token as Authorization; no device fields are included.
     */
    fun getPolicy(
        playerInfo: PlayerInfo,
        policyType:String,
        callback: (result: ResultAPI, response: GetPolicy) -> Unit
    ) {
        val protocol = Protocol<GetPolicy>()
        try {
            protocol.apply {
                setParam(KEY_appid, ConfigurationImpl.getAppId())
                setParam(KEY_player_id, playerInfo.playerId)
                setParam(KEY_policy_type, policyType)

                setHeader(KEY_Authorization, playerInfo.playerToken)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getPolicy Exception: $e")
        }

        protocol.request(AuthV4NetworkGetPolicyHandler(callback))
    }


    /**
     * Checks the adapter's idp id and user id. A blank userId means only appid, hive_country and
     * idp_id are sent, since the shared body drops blank values.
     */
    fun isGamerId(
        provider: AuthV4ProviderAdapter,
        callback: (result: ResultAPI, isAuthId: Boolean, idpResponse: String, agreement: String) -> Unit
    ) {
        isGamerId(provider.idpType.getValue(), provider.userId, null, callback)
    }



    /**
     * Checks a custom auth key. The idp fields are passed as null, so only custom_auth_key
     * identifies the account.
     */
    fun isGamerId(
        authKey: String,
        callback: (result: ResultAPI, isAuthId: Boolean, idpResponse: String, agreement: String) -> Unit
    ) {
        isGamerId(null, null, authKey, callback)
    }



    /**
     * Sends one provider type and the providerUserIds string, unchanged as a single value, on
     * behalf of the player and under its token. The callback receives the raw reply and a HashMap
     * from String keys to Long values.
     */
    fun getIdpUid(
        playerInfo: PlayerInfo,
        providerType: ProviderType,
        providerUserIds: String,
        callback: (result: ResultAPI, getIdpUid: GetIdpUid, providerUidMap: HashMap<String, Long>) -> Unit
    ) {
        val protocol = Protocol<GetIdpUid>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        try {
            protocol.apply {
                setParam(KEY_appid, ConfigurationImpl.getAppId())
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, "4.16.0.3")
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.getDeviceModel())
                setParam(KEY_country, Android.getCountry())
                setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())

                setParam(KEY_player_id, playerInfo.playerId)
                setParam(KEY_idp_id, providerType.getValue())
                setParam(KEY_idp_user_id, providerUserIds)

                setHeader(KEY_Authorization, playerInfo.playerToken)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getIdpUid Exception: $e")
        }

        protocol.request(AuthV4NetworkGetIdpUidHandler(callback))
    }



    /**
     * Queries the blacklist state. With reAuthPlayer null, only device and app fields are sent and
     * no Authorization header is set; with a player, its id and token are added. The callback's
     * third argument is a nullable AuthV4MaintenanceInfo.
     */
    fun blacklist(
        reAuthPlayer: PlayerInfo?,
        callback: (result: ResultAPI, blacklist: Blacklist, maintenanceInfo: AuthV4MaintenanceInfo?) -> Unit
    ) {
        val protocol = Protocol<Blacklist>()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        try {
            protocol.apply {
                setParam(KEY_appid, ConfigurationImpl.getAppId())
                setParam(KEY_did, did)
                setParam(KEY_sdk_version, "4.16.0.3")
                setParam(KEY_os_version, Android.getOSVersion())
                setParam(KEY_os_api_level, Android.getOSVersionCode())
                setParam(KEY_os, Platform.platform)
                setParam(KEY_device_model, Android.getDeviceModel())
                setParam(KEY_country, Android.getCountry())
                setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())

                if(reAuthPlayer != null) {
                    setParam(KEY_player_id, reAuthPlayer.playerId)
                    setHeader(KEY_Authorization, reAuthPlayer.playerToken)
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] blacklist Exception: $e")
        }

        protocol.request(BlacklistCallback(callback))
    }

    /**
     * Shows the block information carried by a reply, or tells the listener that there is none.
     * Callers pass the ResultAPI they want reported when the dialog closes.
     */
    fun AuthV4Response.showBlacklistDialog(
        resultApi: ResultAPI,
        listener: AuthV4MaintenanceListener,
    ) {
        val blacklistData: AuthV4MaintenanceInfoInternal? = getBlacklistData()
        if(blacklistData == null) {
            // With no block data, the listener is called at once with a newly constructed
            // ResultAPI and a null info, and no UI is started.
            listener.onAuthV4Maintenance(ResultAPI(), null)
        } else {
            //Rotation 설정
            val requestIntent = Intent()
            // The dialog activity keeps the orientation family of the most recent activity:
            // portrait picks sensor portrait and anything else picks sensor landscape, so the
            // screen can still flip within that family.
            if(Util.isPortrait(HiveActivity.recentActivity)) {
                requestIntent.putExtra("hive_ui_activity_orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
            } else {
                requestIntent.putExtra("hive_ui_activity_orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
            }

            // When the dialog is dismissed, the listener gets the original resultApi with the
            // blacklist data as the only list entry; a button action reports its own code instead.
            HiveUiActivity.launch(HiveActivity.recentActivity, requestIntent, AuthV4NetworkShowBlacklistDialogLifecycle(blacklistData, listener, resultApi))
        }
    }



    /**
     * Requests a login token for the player. Unlike the other builders, it takes appid from
     * Configuration.appId and the DID from playerInfo.did.
     */
    fun getHiveTalkPlusLoginToken(
        playerInfo: PlayerInfo,
        callback: (result: ResultAPI, loginToken: String) -> Unit
    ) {
        // These parameters are set without a try/catch, so an exception here reaches the caller
        // and no request is sent.
        val protocol = Protocol<TalkPlusGetToken>().apply {
            setParam(KEY_appid, Configuration.appId)
            setParam(KEY_did, playerInfo.did)

            setParam(KEY_player_id, playerInfo.playerId)
            setHeader(KEY_Authorization, playerInfo.playerToken)
        }

        protocol.request(AuthV4NetworkGetHiveTalkPlusLoginTokenHandler(callback))
    }



    /**
     * Turns the block fields of an AuthV4Response into internal maintenance info. It reads them
     * only when setBlacklistData() returns true; otherwise null comes back.
     */
    fun AuthV4Response.getBlacklistData(): AuthV4MaintenanceInfoInternal? {
        if(setBlacklistData()) {
            // An action code that findValue does not recognise falls back to EXIT, whereas
            // getMaintenanceInfoList falls back to DONE. The two empty strings fill the
            // constructor slots after remainingTime.
            return AuthV4MaintenanceInfoInternal(
                blockTitle,
                blockMsg,
                blockHtmlMsg,
                blockButton,
                AuthV4MaintenanceActionType.findValue(blockAction) ?: AuthV4MaintenanceActionType.EXIT,
                blockUrl,
                remainingTime,
                "",
                "",
                blockCustomerButton,
                blockCustomerLink)
        } else {
            return null
        }
    }

    /**
     * Converts the maintenance array of any provision reply into AuthV4MaintenanceInfo objects in
     * array order. Bad entries are skipped one by one, so the result can be shorter than the
     * array, and an empty array gives an empty list.
     */
    fun ProvisionResponse.getMaintenanceInfoList(maintenanceInfoJSONArray: JSONArray): ArrayList<AuthV4MaintenanceInfo> = ArrayList<AuthV4MaintenanceInfo>().apply {
        val last = maintenanceInfoJSONArray.length() - 1
        if(last > -1){
            for(index in 0..last) {
                // Entries that are not JSON objects are skipped without a log.
                val item = maintenanceInfoJSONArray.optJSONObject(index) ?: continue
                try {
                    // Missing text fields become empty strings and missing numbers become 0
                    // through the opt getters, so an empty object still yields an entry.
                    val title = item.optString("title")
                    val message = item.optString("message")
                    val button = item.optString("button")
                    // An action code that findValue does not know falls back to DONE.
                    val action = AuthV4MaintenanceActionType.findValue(item.optInt("action")) ?: AuthV4MaintenanceActionType.DONE
                    val url = item.optString("url")
                    val remainingTime = item.optInt("remaining_time")
                    val startDate = item.optString("start_date")
                    val endDate = item.optString("end_date")

                    // A button_list that is absent or JSON null counts as no list. A value that is
                    // not an array makes getJSONArray throw, and the catch below then drops the
                    // whole entry.
                    val jsonArray = if(item.isNull("button_list")) null else item.getJSONArray("button_list")
                    // Only a non-empty button list uses the constructor with extra buttons; an
                    // empty array takes the same path as no list.
                    if(jsonArray != null && jsonArray.length() >= 1) {
                        val list: ArrayList<AuthV4MaintenanceExtraButton> = arrayListOf()
                        val maxIndex = jsonArray.length() - 1
                        for(buttonIndex in 0..maxIndex) {
                            // getJSONObject throws for an element that is not an object, so one
                            // bad button drops the entire maintenance entry, not just that button.
                            val buttonJson = jsonArray.getJSONObject(buttonIndex) ?: continue
                            // Button actions also fall back to DONE, and a missing url or text
                            // becomes an empty string.
                            val buttonAction = AuthV4MaintenanceActionType.findValue(buttonJson.optInt("action")) ?: AuthV4MaintenanceActionType.DONE
                            val buttonUrl = buttonJson.optString("url")
                            val buttonText = buttonJson.optString("button")
                            list.add(AuthV4MaintenanceExtraButton(buttonAction, buttonUrl, buttonText))
                        }

                        add(AuthV4MaintenanceInfo(title, message, button, action, url, remainingTime, startDate, endDate, list))
                    } else {
                        add(AuthV4MaintenanceInfo(title, message, button, action, url, remainingTime, startDate, endDate))
                    }
                } catch (e: Exception) {
                    // A failing entry is logged and left out; the loop continues with the next
                    // index.
                    LoggerImpl.w(AuthV4.TAG, "ResponseProvisionMaintenance data exception: $e")
                }
            }
        }
    }


    //getIdpUid 상태 관련 object
    object GetIdpUidCountDown {
        /**
         * A single mutable slot on an object, null until some code assigns it. Every user sees the
         * same latch, and each assignment replaces the previous latch for all of them.
         */
        var loopLatch: CountDownLatch? = null
    }

    /**
     * Requests to the provision API: download and device reporting, agreement, blocked country,
     * maintenance, metadata, whitelist and integration. The suspend methods return a Triple of
     * mapped result, raw reply and parsed maintenance list, and they parse the list only when the
     * result is a success.
     */
    object Provision {

        /**
         * Builds an AddDownload request but does not send it; the caller must call request on the
         * returned Protocol. It carries app, OS, device, locale and referrer details along with a
         * module_version object.
         */
        fun addDownload(): Protocol<AddDownload> {
            val protocol = Protocol<AddDownload>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val referrer = AnalyticsReferrerSender.referrer
            try {
                protocol.apply {
                    setParam(KEY_appid, ConfigurationImpl.getAppId())
                    setParam(KEY_did, did)
                    setParam(KEY_app_version, Android.getAppVersion())
                    setParam(KEY_os, Platform.platform)
                    setParam(KEY_os_version, Android.getOSVersion())
                    setParam(KEY_os_api_level, Android.getOSVersionCode())
                    setParam(KEY_device_model, Android.getDeviceModel())
                    setParam(KEY_country, Android.getCountry())
                    setParam(KEY_language, Android.getLanguage())
                    setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
                    setParam(KEY_referrer, referrer)
                    setParam(KEY_module_version, JSONObject().apply {
                        put(KEY_hivev4, "4.16.0.3KS")
                        put("core", "1.0.0")
                        put(KEY_interface_version, "4.16.0.3")
                    })
                    setParam(KEY_hive_certification_key, ConfigurationImpl.getHiveCertificationKey())
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] addDownload Exception: $e")
            }
            // The Protocol is returned even if filling parameters threw partway, so the caller may
            // send an incomplete request.
            return protocol
        }

        /**
         * Reports device, download and agreement data and decides on each call which blocks to
         * include. Before sign-in (afterSignIn false), the device and download blocks can be sent.
         * After sign-in, both are always JSON null and player_id is the given player's id.
         */
        fun addSetInfo(
            playerInfo: PlayerInfo?,
            afterSignIn: Boolean,
            callback: (result: ResultAPI, addSetInfo: AddSetInfo) -> Unit
        ) {
            val protocol = Protocol<AddSetInfo>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            // Both checks run on every call, including after sign-in, where their results are not
            // used for sending.
            val isDeviceChanged = AuthV4Verifier.checkDeviceChanged()
            val isDownload = AuthV4Verifier.checkDownload(false)
            // The flag read here depends on the phase, and its default differs between the two
            // phases. After sign-in, an absent AGREEMENT_IS_SENT reads as "false", so the
            // agreement is sent. Before login, an absent AGREEMENT_IS_SENT_BEFORE_LOGIN reads as
            // "true", so it is not sent. toBoolean accepts only "true", ignoring case, so any
            // other stored text counts as false and asks for sending.
            var needToSendAgreement = if(afterSignIn) {
                !Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT, "false").toBoolean()
            } else {
                !Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "true").toBoolean()
            }
            // Example: a changed device with afterSignIn false gives true; the same change with
            // afterSignIn true gives false, and device is then sent as JSON null.
            val needToSendDevice = isDeviceChanged && !afterSignIn
            val needToSendDownload = isDownload && !afterSignIn

            // The sent-player list is a JSON object whose keys are player ids as text. A blank or
            // unparseable stored value gives an empty object, so no player counts as already sent.
            val strSentPlayerList = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST)
            val sentPlayerList = try {
                if(strSentPlayerList.isNullOrBlank()) JSONObject() else JSONObject(strSentPlayerList)
            } catch (e: Exception) {
                JSONObject()
            }
            // 이미 약관 정보를 보낸 플레이어라면 다시 보내지 않는다
            if(playerInfo != null) {
                // This check runs whenever playerInfo is given, even when afterSignIn is false.
                // Example: playerId 42 with a stored key "42" sets needToSendAgreement to false,
                // whatever the flag above said.
                val iterator = sentPlayerList.keys()
                while(iterator.hasNext()) {
                    if(iterator.next() == playerInfo.playerId.toString()) {
                        needToSendAgreement = false
                    }
                }
            }

            // 0 stands for a missing API level and is later sent as JSON null rather than 0.
            val osApiLevel = AuthV4Verifier.osApiLevel?.toInt() ?: 0
            val referrer = AnalyticsReferrerSender.referrer

            val strAgreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            val agreedData = try {
                if(strAgreedData.isNullOrBlank()) null else JSONArray(strAgreedData)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
                null
            }

            try {
                protocol.apply {
                    setParam(KEY_appid, ConfigurationImpl.getAppId())
                    setParam(KEY_did, did)
                    // player_id is sent as JSON null unless afterSignIn is true and a player is
                    // given, so a player passed before sign-in affects only the agreement check.
                    if(afterSignIn && playerInfo != null) {
                        setParam(KEY_player_id, playerInfo.playerId)
                    } else {
                        setParam(KEY_player_id, JSONObject.NULL)
                    }

                    // The device block holds the verifier's values for this device; when it is not
                    // needed, the key is still present as JSON null.
                    if(needToSendDevice) {
                        setParam(KEY_device, JSONObject().apply {
                            put(KEY_app_version, AuthV4Verifier.curVersion)
                            put(KEY_country, AuthV4Verifier.country)
                            put(KEY_language, AuthV4Verifier.language)
                            put(KEY_game_language, AuthV4Verifier.gameLanguage)
                            put(KEY_device_model, AuthV4Verifier.deviceModel)
                            put(KEY_os_version, AuthV4Verifier.osVersion)
                            put(KEY_os_api_level, if(osApiLevel == 0) JSONObject.NULL else osApiLevel)
                            put(KEY_is_hack, AuthV4Verifier.isRooting)
                            put(KEY_emulator, AuthV4Verifier.emulator)
                            put(KEY_advertising_id, AuthV4Verifier.advertisingId)
                            put(KEY_android_id, AuthV4Verifier.androidId)
                            put(KEY_mdn, AuthV4Verifier.mdn)
                            put(KEY_zone, AuthV4Verifier.zone)
                            put(KEY_did, AuthV4Verifier.did)
                        })
                    } else {
                        setParam(KEY_device, JSONObject.NULL)
                    }

                    // The download block sends vendor_id and device_token as explicit JSON null,
                    // and the same country value under both country and device_country.
                    if(needToSendDownload) {
                        setParam(KEY_download, JSONObject().apply {
                            put(KEY_app_version, AuthV4Verifier.curVersion)
                            put(KEY_os, Platform.platform)
                            put(KEY_os_version, AuthV4Verifier.osVersion)
                            put(KEY_os_api_level, if(osApiLevel == 0) JSONObject.NULL else osApiLevel)
                            put(KEY_device_model, AuthV4Verifier.deviceModel)
                            put(KEY_country, AuthV4Verifier.country)
                            put(KEY_device_country, AuthV4Verifier.country)
                            put(KEY_language, AuthV4Verifier.language)
                            put(KEY_game_language, AuthV4Verifier.gameLanguage)
                            put(KEY_referrer, referrer)
                            put(KEY_advertising_id, AuthV4Verifier.advertisingId)
                            put(KEY_android_id, AuthV4Verifier.androidId)
                            put(KEY_mdn, AuthV4Verifier.mdn)
                            put(KEY_vendor_id, JSONObject.NULL)
                            put(KEY_device_token, JSONObject.NULL)
                            put(KEY_is_hack, AuthV4Verifier.isRooting)
                            put(KEY_emulator, AuthV4Verifier.emulator)
                            put(KEY_module_version, JSONObject().apply {
                                put(KEY_hivev4, "4.16.0.3KS")
                                put("core", "1.0.0")
                                put(KEY_interface_version, "4.16.0.3")
                            })
                        })
                    } else {
                        setParam(KEY_download, JSONObject.NULL)
                    }

                    // Unlike the other builders, an agreement that is not needed or not stored
                    // leaves the key out entirely rather than sending JSON null.
                    if(needToSendAgreement && agreedData != null) {
                        setParam(KEY_agreement, agreedData)
                    }
                    setParam(KEY_hive_certification_key, ConfigurationImpl.getHiveCertificationKey())
                    setParam(KEY_hive_theme, com.galvivo.ui.Configuration.hiveTheme.lowerCaseValue)
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] addSetInfo Exception: $e")
            }

            // This method only reads the sent flags and the sent-player list; it does not update
            // them.
            protocol.request(AddSetInfoCallback(callback))
        }

        /**
         * Fetches the agreement state for this device and sends the stored agreement data and
         * whether a mobile number is known. On success, it also parses any maintenance entries in
         * the reply.
         */
        suspend fun getAgreement(): Triple<ResultAPI, GetAgreement, ArrayList<AuthV4MaintenanceInfo>> {
            val protocol = Protocol<GetAgreement>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            val strAgreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            val agreedData = try {
                if(strAgreedData.isNullOrBlank()) null else JSONArray(strAgreedData)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
                null
            }

            try {
                protocol.apply {
                    setParam(KEY_appid, ConfigurationImpl.getAppId())
                    setParam(KEY_did, did)
                    // is_exist_mdn is true only when the internal lookup returns a non-null,
                    // non-blank number; the mdn value itself comes from a different accessor,
                    // getMobileDeviceNumber.
                    setParam(KEY_is_exist_mdn, Android.internalGetMobileDeviceNumber()?.isNotBlank() == true)
                    setParam(KEY_mdn, Android.getMobileDeviceNumber())
                    if(agreedData != null) {
                        setParam(KEY_agreement, agreedData)
                    } else {
                        setParam(KEY_agreement, JSONObject.NULL)
                    }
                    setParam(KEY_hive_certification_key, ConfigurationImpl.getHiveCertificationKey())
                    setParam(KEY_hive_theme, com.galvivo.ui.Configuration.hiveTheme.lowerCaseValue)
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getAgreement Exception: $e")
            }

            val agreement = protocol.request()
            // with(AuthV4Network) brings the extension mappers into scope; without it, toResultAPI
            // and getMaintenanceInfoList cannot be called on the reply.
            var api = with(AuthV4Network) { agreement.response.toResultAPI() }
            var list = arrayListOf<AuthV4MaintenanceInfo>()
            // Maintenance entries are read only for a successful result. On failure, the list
            // stays empty and the mapped error is returned.
            if(api.isSuccess) {
                try {
                    val maintenanceInfoJSONArray = agreement.response.maintenanceInfoJSONArray
                    if(maintenanceInfoJSONArray != null) {
                        list = with(AuthV4Network) { agreement.response.getMaintenanceInfoList(maintenanceInfoJSONArray) }
                    }
                } catch (e: Exception) {
                    val message = "[AuthV4Network] getAgreement response Exception: $e, \n${agreement.response}"
                    LoggerImpl.w(message)
                    // An exception here turns a success into RESPONSE_FAIL with
                    // AuthV4InvalidResponseData, but the raw reply is still returned so the caller
                    // can inspect it.
                    api = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4InvalidResponseData, "invaild GetAgreement data: $message")
                }
            }
            return Triple(api, agreement, list)
        }

        /**
         * Asks whether access is blocked by country. It sends only appid, local time, timezone
         * offset and the certification key, and it handles the result as getAgreement does,
         * parsing maintenance entries only on success.
         */
        suspend fun getBlockedCountry(): Triple<ResultAPI, GetBlockedCountry, ArrayList<AuthV4MaintenanceInfo>> {
            val protocol = Protocol<GetBlockedCountry>()
            Property.INSTANCE.getValue(AuthV4Keys.DID)
            val currentTimeMillis = System.currentTimeMillis()
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            // timestamp is local wall-clock time: UTC milliseconds plus the zone offset, which
            // getOffset reports with daylight saving included. Example: in a UTC+9 zone the offset
            // is 32,400,000 ms, so timezone_offset is 32400 and timestamp is the UTC seconds plus
            // 32400.
            val timestamp = currentTimeMillis + offset
            try {
                protocol.apply {
                    setParam(KEY_appid, ConfigurationImpl.getAppId())
                    // Both values are sent in whole seconds; integer division drops the
                    // milliseconds.
                    setParam(KEY_timestamp, timestamp / 1000)
                    setParam(KEY_timezone_offset, offset / 1000)
                    setParam(KEY_hive_certification_key, ConfigurationImpl.getHiveCertificationKey())
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getMaintenance Exception: $e")
            }

            val blockedCountry = protocol.request()
            var api = with(AuthV4Network) { blockedCountry.response.toResultAPI() }
            var list = arrayListOf<AuthV4MaintenanceInfo>()
            if(api.isSuccess) {
                try {
                    val maintenanceInfoJSONArray = blockedCountry.response.maintenanceInfoJSONArray
                    if(maintenanceInfoJSONArray != null) {
                        list = with(AuthV4Network) { blockedCountry.response.getMaintenanceInfoList(maintenanceInfoJSONArray) }
                    }
                } catch (e: Exception) {
                    val message = "ResponseProvisionGetBlockedCountry Exception: $e, \n${blockedCountry.response}"
                    LoggerImpl.w(message)
                    api = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4InvalidResponseData, "invaild GetBlockedCountry data: $message")
                }
            }
            return Triple(api, blockedCountry, list)
        }

        /**
         * Fetches the maintenance state for the app, server id, locale and local time. It uses the
         * same timestamp and offset scheme as getBlockedCountry.
         */
        fun getMaintenance(
            callback: (result: ResultAPI, getMaintenance: GetMaintenance, maintenanceInfoList: ArrayList<AuthV4MaintenanceInfo>) -> Unit
        ) {
            val protocol = Protocol<GetMaintenance>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val currentTimeMillis = System.currentTimeMillis()
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timestamp = currentTimeMillis + offset
            try {
                protocol.apply {
                    setParam(KEY_appid, ConfigurationImpl.getAppId())
                    setParam(KEY_app_version, Android.getAppVersion())
                    setParam(KEY_did, did)
                    setParam(KEY_server_id, ConfigurationImpl.getServerId())
                    setParam(KEY_country, Android.getCountry())
                    setParam(KEY_language, Android.getLanguage())
                    setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
                    setParam(KEY_timestamp, timestamp / 1000)
                    setParam(KEY_timezone_offset, offset / 1000)
                    setParam(KEY_hive_certification_key, ConfigurationImpl.getHiveCertificationKey())
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getMaintenance Exception: $e")
            }

            // The list is parsed only on success. A missing array yields an empty list rather than
            // null.
            protocol.request(GetMaintenanceCallback(callback))
        }

        /**
         * Fetches init-time metadata for the app and OS with the same local timestamp scheme, and
         * parses maintenance entries on success as the other suspend calls do.
         */
        suspend fun getMetadataInitInteraction(): Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4MaintenanceInfo>> {
            val protocol = Protocol<MetadataInitInteraction>()
            val currentTimeMillis = System.currentTimeMillis()
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timestamp = currentTimeMillis + offset
            try {
                protocol.apply {
                    setParam(KEY_appid, ConfigurationImpl.getAppId())
                    setParam(KEY_app_version, Android.getAppVersion())
                    setParam(KEY_os, Platform.platform)
                    setParam(KEY_sdk_version, "4.16.0.3")
                    setParam(KEY_country, Android.getCountry())
                    setParam(KEY_device_country, Android.getCountry())
                    setParam(KEY_os_version, Android.getOSVersion())
                    setParam(KEY_timestamp, timestamp / 1000)
                    setParam(KEY_timezone_offset, offset / 1000)
                    setParam(KEY_hive_certification_key, ConfigurationImpl.getHiveCertificationKey())
                    // game_language here comes from Configuration.gameLanguage, not from
                    // ConfigurationImpl.getHiveLanguage() as in most other requests, so a language
                    // change must reach that source to show up in this request.
                    setParam(KEY_game_language, Configuration.gameLanguage)
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getMetadataInitInteraction Exception: $e")
            }

            val interaction = protocol.request()
            var api = with(AuthV4Network) { interaction.response.toResultAPI() }
            var list = arrayListOf<AuthV4MaintenanceInfo>()
            if(api.isSuccess) {
                try {
                    val maintenanceInfoJSONArray = interaction.response.maintenanceInfoJSONArray
                    if(maintenanceInfoJSONArray != null) {
                        list = with(AuthV4Network) { interaction.response.getMaintenanceInfoList(maintenanceInfoJSONArray) }
                    }
                } catch (e: Exception) {
                    val message = "ResponseProvisionGetMetaData maintenance Exception: $e, \n${interaction.response}"
                    LoggerImpl.w(message)
                    api = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4InvalidResponseData, "invaild GetMetaData data: $message")
                }
            }
            return Triple(api, interaction, list)
        }

        /**
         * Callback form of the suspend call above. Each call launches a new coroutine on the IO
         * dispatcher, so the callback runs on an IO thread and any UI work inside it must switch
         * threads. The parsed maintenance list is dropped; callers who need it must use the
         * suspend form.
         */
        fun getMetadataInitInteraction(
            callback: (result: ResultAPI, metadataInitInteraction: MetadataInitInteraction) -> Unit
        ) {
            CoroutineScope(AuthV4Network.ioDispatcher).launch {
                val (result, metadataInitInteraction, _) = getMetadataInitInteraction()
                callback.invoke(result, metadataInitInteraction)
            }
        }

        /**
         * Fetches the domain whitelist for the app and OS. An OS version code of 0 is sent as JSON
         * null rather than 0.
         */
        fun getWhitelistDomain(
            callback: (result: ResultAPI, getWhitelistDomain: GetWhitelistDomain) -> Unit
        ) {
            val protocol = Protocol<GetWhitelistDomain>()
            val currentTimeMillis = System.currentTimeMillis()
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timestamp = currentTimeMillis + offset
            val osVersionCode = Android.getOSVersionCode()
            try {
                protocol.apply {
                    setParam(KEY_appid, ConfigurationImpl.getAppId())
                    setParam(KEY_app_version, Android.getAppVersion())
                    setParam(KEY_os, Platform.platform)
                    setParam(KEY_sdk_version, "4.16.0.3")
                    setParam(KEY_os_version, Android.getOSVersion())
                    setParam(KEY_os_api_level, if(osVersionCode == 0) JSONObject.NULL else osVersionCode)
                    setParam(KEY_timestamp, timestamp / 1000)
                    setParam(KEY_timezone_offset, offset / 1000)
                    setParam(KEY_hive_certification_key, ConfigurationImpl.getHiveCertificationKey())
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getWhitelistDomain Exception: $e")
            }

            protocol.request(GetWhitelistDomainCallback(callback))
        }

        /**
         * Sends the combined start-up report: device identifiers, ad tracking setting, mobile
         * number and timezone offset, plus agreement and download blocks only when they are still
         * due. Maintenance entries are parsed on success, as in the other suspend provision calls.
         */
        suspend fun integration(): Triple<ResultAPI, Integration, ArrayList<AuthV4MaintenanceInfo>> {
            val protocol = Protocol<Integration>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val osVersionCode = Android.getOSVersionCode()
            // Here an absent AGREEMENT_IS_SENT_BEFORE_LOGIN reads as "false", so a device with no
            // flag sends its stored agreement; addSetInfo reads the same key with the default
            // "true".
            val isSentBeforeLogin = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "false").toBoolean()

            // When the flag is already true, the stored data is not read at all and agreement is
            // sent as JSON null.
            val agreedData = if(!isSentBeforeLogin) {
                val strAgreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
                try {
                    if(strAgreedData.isNullOrBlank()) null else JSONArray(strAgreedData)
                } catch (e: Exception) {
                    LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
                    null
                }
            } else {
                null
            }

            val referrer = AnalyticsReferrerSender.referrer
            var downloadData: JSONObject? = null
            val downloadJson = JSONObject()
            // The download block is built only when checkDownload(false) is true. It is assigned
            // to downloadData only after every put succeeds, so an exception leaves downloadData
            // null and the request sends JSON null instead of a partial block.
            if(AuthV4Verifier.checkDownload(false)) {
                try {
                    downloadJson.put(KEY_referrer, referrer)
                    downloadJson.put(KEY_is_hack, AuthV4Verifier.isRooting)
                    downloadJson.put(KEY_emulator, AuthV4Verifier.emulator)
                    downloadJson.put(KEY_module_version, JSONObject().apply {
                        put(KEY_hivev4, "4.16.0.3KS")
                        put("core", "1.0.0")
                        put(KEY_interface_version, "4.16.0.3")
                    })
                    downloadData = downloadJson
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            try {
                protocol.apply {
                    setParam(KEY_appid, ConfigurationImpl.getAppId())
                    setParam(KEY_did, did)
                    setParam(KEY_app_version, Android.getAppVersion())
                    setParam(KEY_sdk_version, "4.16.0.3")
                    setParam(KEY_os, Platform.platform)
                    setParam(KEY_os_version, Android.getOSVersion())
                    setParam(KEY_os_api_level, if(osVersionCode == 0) JSONObject.NULL else osVersionCode)
                    setParam(KEY_device_model, Android.getDeviceModel())
                    setParam(KEY_advertising_id, Android.getAdvertisingId())
                    setParam(KEY_is_limit_ad_tracking, Android.isLimitAdTracking())
                    setParam(KEY_android_id, Android.getAndroidId())
                    setParam(KEY_mdn, Android.getMobileDeviceNumber())
                    setParam(KEY_timezone_offset, offset / 1000)
                    setParam(KEY_agreement, agreedData ?: JSONObject.NULL)
                    setParam(KEY_download, downloadData ?: JSONObject.NULL)
                    setParam(KEY_hive_certification_key, ConfigurationImpl.getHiveCertificationKey())
                    setParam(KEY_hive_theme, com.galvivo.ui.Configuration.hiveTheme.lowerCaseValue)
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] integration Exception: $e")
            }

            val integration = protocol.request()
            var api = with(AuthV4Network) { integration.response.toResultAPI() }
            var list = arrayListOf<AuthV4MaintenanceInfo>()
            if(api.isSuccess) {
                try {
                    val maintenanceInfoJSONArray = integration.response.maintenanceInfoJSONArray
                    if(maintenanceInfoJSONArray != null) {
                        list = with(AuthV4Network) { integration.response.getMaintenanceInfoList(maintenanceInfoJSONArray) }
                    }
                } catch (e: Exception) {
                    val message = "[AuthV4Network] integration response Exception: $e, \n${integration.response}"
                    LoggerImpl.w(message)
                    api = ResultAPI(ResultAPI.RESPONSE_FAIL, Code.AuthV4InvalidResponseData, "invaild integration data: $message")
                }
            }
            return Triple(api, integration, list)
        }
    }

    /**
     * Requests to the profile API: fetching profiles for a list of player ids, and updating a
     * player's profile name with either an image URL or raw image data.
     */
    object ProfileApi {

        /**
         * Fetches profiles for the given player ids in one request. No DID and no Authorization
         * header are sent, and the callback's list is nullable.
         */
        fun getPlayer(
            playerIdList: ArrayList<Long>,
            callback: (result: ResultAPI, profileInfoList: ArrayList<ProfileInfo>?) -> Unit
        ) {
            val protocol = Protocol<GetPlayer>()
            val playerIdArray = JSONArray()
            try {
                // The ids are sent as a JSON array in list order. An empty list sends an empty
                // array, and duplicates are kept.
                for(playerId in playerIdList) {
                    playerIdArray.put(playerId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                protocol.apply {
                    setParam(KEY_appid, ConfigurationImpl.getAppId())
                    setParam(KEY_country, Android.getCountry())
                    setParam(KEY_player_id, playerIdArray)
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[ProfileNetwork] getPlayer Exception: $e")
            }

            protocol.request(GetPlayerCallback(callback))
        }

        /**
         * Updates the player's profile with an image URL and a name, authorized with the player's
         * token.
         */
        fun upload(
            playerInfo: PlayerInfo,
            providerName: String,
            profileImageUrl: String,
            profileName: String,
            callback: (result: ResultAPI, upload: Upload) -> Unit
        ) {
            val protocol = Protocol<Upload>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            try {
                protocol.apply {
                    setParam(KEY_appid, ConfigurationImpl.getAppId())
                    setParam(KEY_did, did)
                    setParam(KEY_sdk_version, "4.16.0.3")
                    setParam(KEY_os_version, Android.getOSVersion())
                    setParam(KEY_os_api_level, Android.getOSVersionCode())
                    setParam(KEY_os, Platform.platform)
                    setParam(KEY_device_model, Android.getDeviceModel())
                    setParam(KEY_country, Android.getCountry())
                    setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
                    setParam(KEY_player_id, playerInfo.playerId)
                    // providerName is sent as idp_id unchanged, whereas uploadFile derives that
                    // value from ProviderType.getValue().
                    setParam(KEY_idp_id, providerName)
                    setParam(KEY_profile_img, profileImageUrl)
                    setParam(KEY_profile_name, profileName)
                    setHeader(KEY_Authorization, playerInfo.playerToken)
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[ProfileNetwork] upload Exception: $e")
            }

            protocol.request(UploadCallback(callback))
        }

        /**
         * Uploads raw image bytes instead of a URL; the bytes travel Base64-encoded in image_data,
         * next to the profile name.
         */
        fun uploadFile(
            playerInfo: PlayerInfo,
            providerType: ProviderType,
            profileImageData: ByteArray,
            profileName: String,
            callback: (result: ResultAPI, uploadFile: UploadFile) -> Unit
        ) {
            val protocol = Protocol<UploadFile>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            // The Base64.CRLF flag keeps the encoder's line wrapping, every 76 output characters,
            // and ends each line with CRLF, so the string sent contains line breaks.
            val imageData = Base64.encodeToString(profileImageData, Base64.CRLF)
            try {
                protocol.apply {
                    setParam(KEY_appid, ConfigurationImpl.getAppId())
                    setParam(KEY_did, did)
                    setParam(KEY_sdk_version, "4.16.0.3")
                    setParam(KEY_os_version, Android.getOSVersion())
                    setParam(KEY_os_api_level, Android.getOSVersionCode())
                    setParam(KEY_os, Platform.platform)
                    setParam(KEY_device_model, Android.getDeviceModel())
                    setParam(KEY_country, Android.getCountry())
                    setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
                    setParam(KEY_player_id, playerInfo.playerId)
                    setParam(KEY_idp_id, providerType.getValue())
                    setParam(KEY_image_data, imageData)
                    setParam(KEY_profile_name, profileName)
                    setHeader(KEY_Authorization, playerInfo.playerToken)
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[ProfileNetwork] uploadFile Exception: $e")
            }

            protocol.request(UploadFileCallback(callback))
        }
    }

    /**
     * Requests to the membership API.
     */
    object Membership {

        /**
         * Gets a session key and a session token for the player. The player token is sent twice:
         * as player_token in the body and as the Authorization header.
         */
        fun getSession(
            playerInfo: PlayerInfo,
            callback: (result: ResultAPI, getSession: GetSession, sessionKey: String, sessionToken: String) -> Unit
        ) {
            val protocol = Protocol<GetSession>()
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            try {
                protocol.apply {
                    setParam(KEY_appid, ConfigurationImpl.getAppId())
                    setParam(KEY_did, did)
                    setParam(KEY_sdk_version, "4.16.0.3")
                    setParam(KEY_os_version, Android.getOSVersion())
                    setParam(KEY_os_api_level, Android.getOSVersionCode())
                    setParam(KEY_os, Platform.platform)
                    setParam(KEY_device_model, Android.getDeviceModel())
                    setParam(KEY_country, Android.getCountry())
                    setParam(KEY_player_id, playerInfo.playerId)
                    setParam(KEY_player_token, playerInfo.playerToken)
                    setHeader(KEY_Authorization, playerInfo.playerToken)
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[ProfileNetwork] getSession Exception: $e")
            }

            protocol.request(GetSessionCallback(callback))
        }
    }

}
