/*
 * Holds the SDK's runtime configuration in one singleton. Values are read from the hive_config raw
 * XML resource when the object is first used, can be overridden through setters or a JSON argument
 * object, and are passed on to shared configuration objects in the core and UI layers. Many values
 * live in those shared objects and are reached through accessor properties, while the rest sit in
 * private fields here. Each tracked setter flags its key in mapChangedByAPI, and the XML parser
 * skips flagged keys, so a value set through the API survives a later re-parse. Provider settings
 * are derived from the parsed properties, and a one-time migration copies legacy v1 stored data
 * into the current property store.
 */
package com.galvivo.configuration

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log

import com.appsflyer.AppsFlyerLib
import com.daldavel.module.activeuser.ActiveUserProperties
import com.daldavel.module.manager.ModuleDataProperties
import com.daldavel.module.push.PropertyUtil
import com.facebook.k0
import com.prilerex.hivecore.Configuration.HIVELanguage
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.PropertyManager
import com.galvivo.Configuration
import com.galvivo.Configuration.HIVEPermissionType
import com.galvivo.Configuration.HiveConfigType
import com.galvivo.HiveActivity
import com.galvivo.Permission.PermissionViewData
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Network
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.permission.PermissionImpl
import com.galvivo.push.PushKeys
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Configuration.HiveOrientation
import com.galvivo.ui.Configuration.HiveTheme
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.userengagement.DeferredDeeplinkActivity

import java.io.InputStream
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import r.a.a.e

internal object ConfigurationImpl {

    /**
     * Per-key flag, keyed by ConfigKeys.value, telling whether a value was set through a public
     * setter. resetTableForChangedValueByAPI seeds every key with false, and the parser copies a
     * file value only when the lookup returns exactly false. A key missing from the map yields
     * null, which would also skip the file value, so the table must hold every key before any
     * parse.
     */
    private val mapChangedByAPI = mutableMapOf<String, Boolean>()
    /**
     * The parsed properties element of hive_config as JSON. A successful parse replaces it whole,
     * and the provider and tracker helpers read it; it stays an empty object until a parse gets
     * that far.
     */
    private var hiveConfigProperties = JSONObject()

    /**
     * Computed on first access from hiveConfigProperties and the provider fields as they are at
     * that moment, then cached. A later parse or setter call does not rebuild it. When the file
     * had a providers object, the cache is that same object, so puts into it stay visible as long
     * as hiveConfigProperties is not replaced.
     */
    private val hiveConfigProviders by lazy { getProvidersFromHiveConfig() }

    /**
     * Plain stored string: not flagged in mapChangedByAPI, not read from the file, and not
     * included in toMap.
     */
    private var peppermintInitAppId = ""

    /**
     * null means the file had no facebookPermissions key or the setter was given null; an empty
     * list means the key was present but yielded no values.
     */
    private var _facebookPermissions: List<String>? = null
    private var _qqAppId = ""
    private var _vkAppId = ""
    private var _wechatAppId = ""
    private var _wechatAppSecret = ""
    private var _wechatPaymentKey = ""
    private var _googleServerClientId = ""
    private var _signInAppleServiceId = ""
    /**
     * The parser rebuilds this with SDWRITE mapped to a Boolean, but setPermissions accepts any
     * map, so readers may see other value types.
     */
    private var _permissions: Map<Configuration.HIVEPermissionType, Any> = mutableMapOf()
    /**
     * The default of 50 matches the parser's fallback when maxGameLogSize is absent from the file.
     */
    private var _maxGameLogSize: Int = 50
    /**
     * Tracker entries from the trackers section; stays an empty array when the file has none and
     * setTrackers is not called.
     */
    private var trackersJsonArray = JSONArray()
    /**
     * Both defaults match the parser's fallbacks: permission view shown (true), exit event
     * disabled (false).
     */
    private var _hivePermissionViewOn: Boolean = true
    private var _exitEventEnabled: Boolean = false

    /**
     * Each value serves three roles: the property name looked up in hive_config, the key in
     * mapChangedByAPI, and the key in toMap's output. TRACKER names the child element inside
     * trackers and has no setter of its own. SERVER_ID's property name starts with an underscore,
     * so the file must use that spelling.
     */
    private enum class ConfigKeys(val value: String) {
        AGE_GATE_U13("ageGateU13"), APP_ID("appId"), COMPANY("company"), COMPANY_INDEX("companyIndex"),
        EXIT_EVENT_ENABLED("exitEventEnabled"),
        FACEBOOK_PERMISSIONS("facebookPermissions"), GAME_LANGUAGE("gameLanguage"),
        GOOGLE_SERVER_CLIENT_ID("googleServerClientId"), HIVE_COMMUNITY_URL("hiveCommunityUrl"),
        HIVE_ORIENTATION("hiveOrientation"), HIVE_PERMISSSION_VIEW_ON("hivePermissionViewOn"),
        HTTP_CONNECT_TIMEOUT("httpConnectTimeout"), HTTP_READ_TIMEOUT("httpReadTimeout"),
        MAX_GAMELOG_SIZE("maxGameLogSize"), PERMISSIONS("permissions"), QQAPP_ID("qqAppId"),
        SERVER_ID("_serverId"), SYSTEM_UI("systemUI"), TRACKER("tracker"), TRACKERS("trackers"),
        USE_LOG("useLog"), VKAPP_ID("vkAppId"), WECHATAPP_ID("wechatAppId"),
        WECHATAPP_SECRET("wechatAppSecret"), WECHATPAYMENT_KEY("wechatPaymentKey"),
        ZONE("zone"), SIGN_IN_APPLE_SERVICE_ID("signInAppleServiceId"), AUTH_V1_AGREEMENT("authV1Agreement");
    }

    /**
     * Runs on first access of the object. The table is seeded before parsing so that every key
     * reads false and the file values get applied. The private fields above are already set here
     * because Kotlin runs property initializers and init blocks in declaration order, so their
     * defaults cannot overwrite what the parse stores.
     */
    init {
        resetTableForChangedValueByAPI()
        // Uses Configuration.context. If no context is set when the object is first touched, the
        // parse returns false and every value keeps its default until parseXmlConfigurationFile is
        // called again.
        parseXmlConfigurationFile()
    }

    /*** fields ************************/

    private var _ageGateU13: Boolean
        get() = com.prilerex.hivecore.Configuration.ageGateU13
        set(value) {
            com.prilerex.hivecore.Configuration.ageGateU13 = value
        }
    /**
     * This property and its neighbours have no backing field: get and set pass through to fields
     * of the core or UI Configuration objects, or Logger. A write here is therefore seen by every
     * other reader of those objects, and a value set there elsewhere shows up here.
     */
    private var _androidOnPc: Boolean
        get() = com.prilerex.hivecore.Configuration.androidOnPc
        set(value) {
            com.prilerex.hivecore.Configuration.androidOnPc = value
        }
    private var _appId: String
        get() = com.prilerex.hivecore.Configuration.appId
        set(value) {
            com.prilerex.hivecore.Configuration.appId = value
        }
    private var _authV1Agreement: Boolean
        get() = com.galvivo.ui.Configuration.authV1Agreement
        set(value) {
            com.galvivo.ui.Configuration.authV1Agreement = value
        }
    private var _company: String
        get() = com.prilerex.hivecore.Configuration.company
        set(value) {
            com.prilerex.hivecore.Configuration.company = value
        }
    private var _companyIndex: Int
        get() = com.prilerex.hivecore.Configuration.companyIndex
        set(value) {
            com.prilerex.hivecore.Configuration.companyIndex = value
        }
    private var _hiveCommunityUrl: String
        get() = com.prilerex.hivecore.Configuration.hiveCommunityUrl
        set(value) {
            com.prilerex.hivecore.Configuration.hiveCommunityUrl = value
        }
    private var _hiveOrientation: HiveOrientation
        get() = com.galvivo.ui.Configuration.hiveOrientation
        set(value) {
            com.galvivo.ui.Configuration.hiveOrientation = value
        }
    private var _httpConnectTimeout: Int
        get() = com.prilerex.hivecore.Configuration.connectTimeoutSeconds
        set(value) {
            com.prilerex.hivecore.Configuration.connectTimeoutSeconds = value
        }
    private var _httpReadTimeout: Int
        get() = com.prilerex.hivecore.Configuration.readTimeoutSeconds
        set(value) {
            com.prilerex.hivecore.Configuration.readTimeoutSeconds = value
        }
    private var _serverId: String
        get() = com.prilerex.hivecore.Configuration.serverId
        set(value) {
            com.prilerex.hivecore.Configuration.serverId = value
        }
    private var _useLog: Boolean
        get() = Logger.logEnable
        set(value) {
            // One value drives both the core and the SDK logging flags, while the getter reads
            // only logEnable. The showLog option in parseArgConfigurationData sets logEnable
            // alone, so after that path the two flags can differ.
            Logger.coreLogEnable = value
            Logger.logEnable = value
        }
    private var _zone: ZoneType
        get() = com.prilerex.hivecore.Configuration.zone
        set(value) {
            com.prilerex.hivecore.Configuration.zone = value
        }

    /*** functions ************************/

    fun setAuthV1Agreement(value: Boolean) {
        // Each tracked setter writes the value and then flags its key, so a later run of
        // parseXmlConfigurationFile leaves this value in place instead of reloading it from the
        // file.
        _authV1Agreement = value
        mapChangedByAPI[ConfigKeys.AUTH_V1_AGREEMENT.value] = true
    }

    fun getAuthV1Agreement(): Boolean {
        return _authV1Agreement
    }

    fun getAgeGateU13(): Boolean {
        return _ageGateU13
    }

    /**
     * Looks up a per-key flag in Android.hwIds and inverts it: a stored true yields false, a
     * stored false yields true, and a present key holding null yields true. A blank key, or one
     * absent from the map, falls back to the global value. Example: with hwIds = {"a": true}, "a"
     * gives false and "b" gives getAgeGateU13().
     */
    fun getAgeGateU13(hwIdsKey: String): Boolean {
        return Android.hwIds.let {
            // 할당값이 없다면 API값을 사용
            if (hwIdsKey.isNotBlank() && it.containsKey(hwIdsKey)) {
                it[hwIdsKey]?.let {
                    !it
                } ?: true
            } else {
                getAgeGateU13()
            }
        }
    }

    fun getAndroidOnPc(): Boolean {
        return _androidOnPc
    }

    fun getAppId(): String {
        return _appId
    }

    fun getCompany(): String {
        return _company
    }

    fun getCompanyIndex(): Int {
        return _companyIndex
    }

    fun getHiveCommunityUrl(): String {
        return _hiveCommunityUrl
    }

    fun getHiveOrientation(): HiveOrientation {
        return _hiveOrientation
    }

    fun getHttpConnectTimeout(): Int {
        return _httpConnectTimeout
    }

    fun getHttpReadTimeout(): Int {
        return _httpReadTimeout
    }

    fun getServerId(): String {
        return _serverId
    }

    fun getExitEventEnabled(): Boolean {
        return _exitEventEnabled
    }

    fun getFacebookPermissions(): List<String>? {
        return _facebookPermissions
    }

    fun getMaxGameLogSize(): Int {
        return _maxGameLogSize
    }

    fun getQQAppId(): String {
        return _qqAppId
    }

    fun getVKAppId(): String {
        return _vkAppId
    }

    fun getWechatAppId(): String {
        return _wechatAppId
    }

    fun getWechatAppSecret(): String {
        return _wechatAppSecret
    }

    fun getWechatPaymentKey(): String {
        return _wechatPaymentKey
    }

    fun getGoogleServerClientId(): String {
        return _googleServerClientId
    }

    fun getSignInAppleServiceId(): String {
        return _signInAppleServiceId
    }

    fun getZone(): ZoneType {
        return _zone
    }

    fun setAppId(appId: String) {
        _appId = appId
        mapChangedByAPI[ConfigKeys.APP_ID.value] = true
    }

    fun setAgeGateU13(value: Boolean) {
        _ageGateU13 = value
        mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] = true
    }

    fun setExitEventEnabled(value: Boolean) {
        _exitEventEnabled = value
        mapChangedByAPI[ConfigKeys.EXIT_EVENT_ENABLED.value] = true
    }

    fun setFacebookPermissions(value: List<String>?) {
        _facebookPermissions = value
        mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] = true
    }

    fun setMaxGameLogSize(value: Int) {
        _maxGameLogSize = value
        mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] = true
    }

    fun setVKAppId(appId: String) {
        _vkAppId = appId
        mapChangedByAPI[ConfigKeys.VKAPP_ID.value] = true
    }

    fun setWechatAppId(appId: String) {
        _wechatAppId = appId
        mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] = true
    }

    fun setWechatAppSecret(value: String) {
        _wechatAppSecret = value
        mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] = true
    }

    fun setWechatPaymentKey(key: String) {
        _wechatPaymentKey = key
        mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] = true
    }

    fun setGoogleServerClientId(value: String) {
        _googleServerClientId = value
        mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = true
    }

    fun setCompany(value: String) {
        _company = value
        mapChangedByAPI[ConfigKeys.COMPANY.value] = true
    }

    fun setCompanyIndex(value: Int) {
        _companyIndex = value
        mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] = true
    }

    fun setHiveCommunityUrl(value: String) {
        _hiveCommunityUrl = value
        mapChangedByAPI[ConfigKeys.HIVE_COMMUNITY_URL.value] = true
    }

    fun setHiveOrientation(value: HiveOrientation) {
        _hiveOrientation = value
        mapChangedByAPI[ConfigKeys.HIVE_ORIENTATION.value] = true
    }

    fun setHttpConnectTimeout(value: Int) {
        _httpConnectTimeout = value
        mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = true
    }

    fun setHttpReadTimeout(value: Int) {
        _httpReadTimeout = value
        mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] = true
    }

    fun setServerId(serverId: String) {
        _serverId = serverId
        mapChangedByAPI[ConfigKeys.SERVER_ID.value] = true

        // Choosing a server also sends analytics: a user-entry funnel step once AuthV4 has been
        // set up, and a login server-select log when the current account has a non-empty vid. The
        // two checks are independent, so either, both or neither log may be sent.
        if (AuthV4Impl.isSetup) {
            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SELECT_SERVER)
        }
        if (HiveLifecycle.account.vid?.isNotEmpty() == true) {
            AnalyticsImpl.sendLoginServerSelectLog()
        }
    }

    fun setUseLog(value: Boolean) {
        _useLog = value
        mapChangedByAPI[ConfigKeys.USE_LOG.value] = true
    }

    fun setSignInAppleServiceId(value: String) {
        _signInAppleServiceId = value
        mapChangedByAPI[ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value] = true
    }

    fun setZone(zoneType: ZoneType) {
        _zone = zoneType
        mapChangedByAPI[ConfigKeys.ZONE.value] = true
    }

    /*******************************/

    fun canAccessGoogleGamesV2(): Boolean {
        // Probes for the Play Games v2 class by name. ClassNotFoundException is an Exception,
        // while linkage failures such as NoClassDefFoundError are Errors, so both catch branches
        // map to false and nothing is thrown to the caller.
        return try {
            Class.forName("com.google.android.gms.games.PlayGames")
            LoggerImpl.i("ConfigurationImpl.canAccessGoogleGamesV2() true")
            true
        } catch (e: Error) {
            LoggerImpl.i("ConfigurationImpl.canAccessGoogleGamesV2() error : $e")
            false
        } catch (e: Exception) {
            LoggerImpl.i("ConfigurationImpl.canAccessGoogleGamesV2() exception : $e")
            false
        }
    }

    /**
     * The analytics queue and send settings pass straight through to AnalyticsImpl. They are not
     * flagged in mapChangedByAPI, because the XML parser does not read them.
     */
    fun getAnalyticsQueueLimit(): Int {
        return AnalyticsImpl.analyticsQueueLimit
    }

    fun setAnalyticsQueueLimit(value: Int) {
        AnalyticsImpl.analyticsQueueLimit = value
    }

    fun getAnalyticsSendCycleSeconds(): Float {
        return AnalyticsImpl.analyticsSendCycleSeconds
    }

    fun setAnalyticsSendCycleSeconds(value: Float) {
        AnalyticsImpl.analyticsSendCycleSeconds = value
    }

    fun getAnalyticsSendLimit(): Int {
        return AnalyticsImpl.analyticsSendLimit
    }

    fun setAnalyticsSendLimit(value: Int) {
        AnalyticsImpl.analyticsSendLimit = value
    }

    fun getModuleVersion(): String {
        return com.prilerex.hivecore.Configuration.interfaceVersion
    }

    fun getPeppermintNativeVersion(): String {
        return "Hive v." + com.prilerex.hivecore.Configuration.sdkVersion
    }

    fun getHiveCertificationKey(): String {
        return com.prilerex.hivecore.Configuration.hiveCertificationKey
    }

    fun setHiveCertificationKey(value: String) {
        com.prilerex.hivecore.Configuration.hiveCertificationKey = value
    }

    fun getHiveCountry(): String {
        return com.prilerex.hivecore.Configuration.hiveCountry
    }

    fun getHiveLanguage(): String {
        return com.prilerex.hivecore.Configuration.gameLanguage
    }

    fun getHiveTheme(): HiveTheme {
        return com.galvivo.ui.Configuration.hiveTheme
    }

    fun getHiveTimeZone(): JSONObject {
        return com.prilerex.hivecore.Configuration.timezone
    }

    fun getPeppermintInitAppId(): String {
        return peppermintInitAppId
    }

    fun getPermissionViewData(language: HIVELanguage): PermissionViewData {
        return PermissionImpl.getPermissionViewData(language)
    }

    fun getPermissions(): Map<Configuration.HIVEPermissionType, Any> {
        return _permissions
    }

    /**
     * Searches the cached providers object for a key equal to providerName ignoring case, and
     * returns the first match from inside the loop after logging it; "Facebook" finds a "facebook"
     * entry. With no match, or when reading the entry throws because it is not an object, the
     * method logs an error and returns a new empty JSONObject, so callers never receive null.
     */
    fun getProviderFromHiveConfig(providerName: String): JSONObject {
        hiveConfigProviders.also { providers ->
            try {
                providers.keys().forEach { key ->
                    if (key.equals(providerName, true)) {
                        return providers.getJSONObject(key).also { provider ->
                            LoggerImpl.iL("[getProviderFromHiveConfig] - $key : \n${provider.toString(4)}")
                        }
                    }
                }
            } catch (ex: Exception) {
            }
        }

        return JSONObject().also {
            LoggerImpl.e("[getProviderFromHiveConfig] - not exist '${providerName}'")
        }
    }

    fun getProvidersFromHiveConfig(): JSONObject {
        // The file's providers section is used as it stands when present. Only when it is missing
        // are entries rebuilt from the separate per-provider fields, so this must run after a
        // parse to see file values.
        var providers = hiveConfigProperties.optJSONObject("providers")
        // 권장 구성 방식 대신에 hive_config.xml 에서 별도 설정값을 사용하는 경우
        // 기존 시트를 위해 이관 처리
        if (providers == null) {
            providers = JSONObject()

            // facebook
            try {
                // Facebook gets an entry even with no permissions configured, then as an empty
                // object. With permissions ["email","public_profile"] the entry is
                // {"permissions":{"permission":[{"@name":"email"},{"@name":"public_profile"}]}},
                // with attributes under '@'-prefixed keys.
                val facebookPermissionsJSONObject = JSONObject()

                getFacebookPermissions()?.also {
                    val facebookPermissionJSONArray = JSONArray()
                    it.forEach { name ->
                        facebookPermissionJSONArray.put(JSONObject().also { obj -> obj.put("@name", name) })
                    }
                    facebookPermissionsJSONObject.put("permissions",
                            JSONObject().put("permission", facebookPermissionJSONArray)
                    )
                }
                providers.put("facebook", facebookPermissionsJSONObject)
            } catch (ex: Exception) {
            }

            // google
            try {
                // Each provider is added inside its own try, so a failure building one keeps the
                // entries already added. Empty strings are stored for ids that were never
                // configured, so the key exists even without a value.
                providers.put("google", JSONObject().also {
                    it.put("@serverClientId", getGoogleServerClientId())
                })
            } catch (ex: Exception) {
            }

            // wechat
            try {
                providers.put("wechat", JSONObject().also {
                    it.put("@id", getWechatAppId())
                    it.put("@secret", getWechatAppSecret())
                    it.put("@paymentKey", getWechatPaymentKey())
                })
            } catch (ex: Exception) {
            }

            // qq
            try {
                providers.put("qq", JSONObject().also {
                    it.put("@id", getQQAppId())
                })
            } catch (ex: Exception) {
            }

            // vk
            try {
                providers.put("vk", JSONObject().also {
                    it.put("@id", getVKAppId())
                })
            } catch (ex: Exception) {
            }

            // sign in apple
            try {
                providers.put("signinwithapple", JSONObject().also{
                    it.put("@serviceid", getSignInAppleServiceId())
                })
            } catch (ex: Exception) {
            }

            // trackers
            hiveConfigProperties.optJSONObject("trackers")?.also { trackers ->
                trackers.optJSONArray("tracker")?.also { tracker ->
                    var i = 0
                    // Each tracker object is stored under its own @name: [{"@name":"Adjust",...}]
                    // becomes providers["Adjust"], holding that same object. Entries that are not
                    // objects or lack @name are skipped. The index is advanced inside the call, so
                    // the loop moves on even for skipped entries.
                    val len = tracker.length()
                    while (i < len) {
                        try {
                            tracker.optJSONObject(i++)?.also { obj ->
                                try {
                                    providers.put(obj.getString("@name"), obj)
                                } catch (ex: Exception) {}
                            }
                        } catch (ex: Exception) {}
                    }
                }
            }

            LoggerImpl.iL("getProvidersFromHiveConfig migration : \n${providers.toString(4)}")
        }
        return providers
    }

    fun getReferenceSDKVersion(): String {
        var sdkVersion = ""
        // Builds one newline-terminated line per component, except the final Wechat line, which
        // has no newline. Every probe after the first sits in its own try catching Throwable, so a
        // library missing at runtime drops only its own line.
        StringBuilder().also { sb ->
            k0.q().also {
                if (it != null) {
                    sb.append("Facebook SDK = $it\n")
                }
            }

            try {
                // The Play services version comes from the app manifest's meta-data. getInt
                // returns 0 for an absent key, and the check below drops 0. A null context or null
                // metaData throws, the exception is swallowed, and the line is left out.
                val context = Configuration.context!!
                val applicationInfo = context.packageManager.getApplicationInfo(
                    context.packageName, PackageManager.GET_META_DATA
                )
                val library = applicationInfo.metaData.getInt("com.google.android.gms.version")
                if (library > 0) {
                    sb.append("Google Play Service SDK = $library\n")
                }
            } catch (e: Exception) {
            }

            try {
                sb.append("Singular SDK = 12.0.5\n")
            } catch (t: Throwable) {
            }

            try {
                sb.append("Adjust SDK = ").append(e.b()).append("\n")
            } catch (t: Throwable) {
            }

            try {
                sb.append("Appsflyer SDK = ").append(AppsFlyerLib.getInstance().sdkVersion)
                    .append("\n")
            } catch (t: Throwable) {
            }

            try {
                sb.append("Wechat SDK = android 6.8.0")
            } catch (t: Throwable) {
            }

            sdkVersion = sb.toString()
        }

        return sdkVersion
    }

    fun getTrackers(): JSONArray {
        return trackersJsonArray
    }

    fun getUseLog(): Boolean {
        return _useLog
    }

    /**
     * Writes tracker and login keys directly into the core Configuration. These writes are not
     * flagged in mapChangedByAPI and do not touch this object's private fields, so the
     * googleServerClientId written here is separate from the one setGoogleServerClientId stores.
     * Types without a branch are ignored.
     */
    fun setConfigurations(configType: HiveConfigType, value: String) {
        when (configType) {
            HiveConfigType.adjustKey -> {
                com.prilerex.hivecore.Configuration.adjustKey = value
            }
            HiveConfigType.adjustSecretId -> {
                com.prilerex.hivecore.Configuration.adjustSecretId = value
            }
            HiveConfigType.adjustInfo1 -> {
                com.prilerex.hivecore.Configuration.adjustInfo1 = value
            }
            HiveConfigType.adjustInfo2 -> {
                com.prilerex.hivecore.Configuration.adjustInfo2 = value
            }
            HiveConfigType.adjustInfo3 -> {
                com.prilerex.hivecore.Configuration.adjustInfo3 = value
            }
            HiveConfigType.adjustInfo4 -> {
                com.prilerex.hivecore.Configuration.adjustInfo4 = value
            }
            HiveConfigType.singularKey -> {
                com.prilerex.hivecore.Configuration.singularKey = value
            }
            HiveConfigType.appsflyerKey -> {
                com.prilerex.hivecore.Configuration.appsflyerKey = value
            }
            HiveConfigType.googleServerClientId -> {
                com.prilerex.hivecore.Configuration.googleServerClientId = value
            }
            HiveConfigType.wechatSecret -> {
                com.prilerex.hivecore.Configuration.wechatSecret = value
            }
            HiveConfigType.wechatPaymentKey -> {
                com.prilerex.hivecore.Configuration.wechatPaymentKey = value
            }
            else -> {
            }
        }
    }

    fun setHiveCountry(value: String) {
        com.prilerex.hivecore.Configuration.hiveCountry = value
    }

    /**
     * With internalCalled true, the language changes without being flagged, so a later parse still
     * treats it as unset by the API. External calls flag GAME_LANGUAGE. A null language is stored
     * as an empty string.
     */
    fun setHiveLanguage(gameLanguage: String?, internalCalled: Boolean) {
        if(!internalCalled) {
            mapChangedByAPI[ConfigKeys.GAME_LANGUAGE.value] = true
        }
        com.prilerex.hivecore.Configuration.gameLanguage = gameLanguage ?: ""
    }

    fun setHiveTheme(value: HiveTheme) {
        com.galvivo.ui.Configuration.hiveTheme = value
        // When an activity exists, the new theme is applied to it right away. applyStyle with
        // force true lets the style's attributes replace those already in the theme. Without an
        // initialized activity, only the stored theme changes.
        if (HiveActivity.isActivityInitialized()) {
            Resource.getHiveStyleId(HiveActivity.recentActivity).also { styleId ->
                HiveActivity.recentActivity.theme.applyStyle(styleId, true)
            }
        }
    }

    fun setHiveTimeZone(value: JSONObject) {
        com.prilerex.hivecore.Configuration.timezone = value
    }

    fun setPeppermintInitAppId(appId: String) {
        peppermintInitAppId = appId
    }

    /**
     * Replaces the whole map instead of merging. Calling with no argument stores an empty map and
     * still flags PERMISSIONS, so a later parse will not restore the SDWRITE entry.
     */
    fun setPermissions(value: Map<Configuration.HIVEPermissionType, Any> = mutableMapOf()) {
        _permissions = value
        mapChangedByAPI[ConfigKeys.PERMISSIONS.value] = true
    }

    fun setProvidersWithTracker(serviceName: String, trackerData: String?) {
        // Replaces the named provider entry inside the parsed providers section with stored
        // tracker settings. Null or empty data returns with no change. Data that fails to parse
        // becomes an empty object, which is still written, so the entry is emptied. When the
        // parsed properties have no providers object, the put throws, the exception is logged, and
        // nothing is stored.
        if (TextUtils.isEmpty(trackerData)) {
            LoggerImpl.d("setProvidersWithTracker, data is empty")
            return
        }

        val jsonTrackerSetting: JSONObject = try {
            JSONObject(trackerData)
        } catch (e: Exception) {
            LoggerImpl.d("setProvidersWithTracker, json parse exception : $e")
            JSONObject()
        }

        try {
            hiveConfigProperties.optJSONObject("providers").put(serviceName, jsonTrackerSetting)
            LoggerImpl.d("setProvidersWithTracker, rewrite tracker settings($serviceName) : $jsonTrackerSetting")
        } catch (e: Exception) {
            LoggerImpl.d("setProvidersWithTracker, set rewrite tracker exception : $e")
        }
    }

    fun setSystemUI(value: Int) {
        Util.systemUI = value
        mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] = true
    }

    /**
     * A negative stored value is reported as 0, while toMap reports the raw value.
     */
    fun getSystemUI(): Int {
        return if (Util.systemUI < 0) 0 else Util.systemUI
    }

    fun setTrackers(value: JSONArray) {
        trackersJsonArray = value
        mapChangedByAPI[ConfigKeys.TRACKERS.value] = true
    }

    /**
     * Uses the metadata cached on the core Configuration when present. forceReload, or an empty
     * cache, sends a server request, and MetaDataResponseHandler later answers the listener for
     * this key. On the cached path the listener is called at once with a default ResultAPI. A
     * missing key gives null and a JSON null gives the text "null", and both are delivered as "".
     * Example: cached {"a":1} with key "a" delivers "1".
     */
    fun getMetaData(key: String, forceReload: Boolean, listener: Configuration.GetMetaDataListener) {
        val metaData = com.prilerex.hivecore.Configuration.metaData
        if (forceReload || metaData == null) {
            LoggerImpl.i("ConfigurationImpl.getMetaData() call server API")
            AuthV4Network.Provision.getMetadataInitInteraction(MetaDataResponseHandler(key, listener))
        } else {
            LoggerImpl.i("ConfigurationImpl.getMetaData() not call server API")
            val data : String? = metaData.opt(key)?.toString()
            listener.onGetMetaData(ResultAPI(), if(data != "null") data ?: "" else "")
        }
    }

    fun getHivePermissionViewOn(): Boolean {
        return _hivePermissionViewOn
    }

    fun setHivePermissionViewOn(value: Boolean) {
        // The stored permission-view-page flag overrides the argument: when that property holds
        // any non-empty value, the field ends up true even if false was passed. The key is flagged
        // in either case.
        _hivePermissionViewOn = value
        // Property 값에 이미 존재한다면 permission view 를 무조건 초기화 하지 않도록 처리한다.
        if (!TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN))) {
            _hivePermissionViewOn = true
        }
        mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = true
    }

    /*** private functions ************************/

    private fun resetTableForChangedValueByAPI() {
        // Clears first, so the table holds exactly one false entry per ConfigKeys value.
        mapChangedByAPI.clear()
        for (value in ConfigKeys.values()) {
            mapChangedByAPI[value.value] = false
        }
    }

    private fun findClassForName(name: String): Boolean {
        try {
            Class.forName(name)
            return true
        } catch (ex: Exception) {
        }

        return false
    }

    /**
     * Each early return leaves all fields and hiveConfigProperties unchanged. After a successful
     * read, properties becomes hiveConfigProperties and stored tracker settings overwrite its
     * provider entries. Each key not flagged in mapChangedByAPI is then copied from the file, with
     * a fallback default. Returns true only when every step completes.
     */
    private fun parseXmlConfigurationFile(context: Context?, filename: String): Boolean {
        if (context == null) {
            Log.e("Hive", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()")
            return false
        }

        val inputStream: InputStream? = Resource.openRawResource(context, filename)
        if (inputStream == null) {
            Log.e("Hive", "$filename file not found!")
            return false
        }

        val xmlJSONObject: JSONObject? = Resource.readXmlToJSON(inputStream)
        if (xmlJSONObject == null) {
            Log.e("Hive", "hive_config.xml file is invalid format!")
            return false
        }

        try {
            // getJSONObject throws when properties is missing or is not an object. The catch below
            // then returns false before hiveConfigProperties is replaced.
            val properties = xmlJSONObject.getJSONObject("properties")

            // for debug
            LoggerImpl.dL("Hive","[hiveConfigProperties] : \n" + properties.toString(4))
            hiveConfigProperties = properties

            // overwrite tracker providers with the settings stored in Property
            setProvidersWithTracker("Singular", Property.INSTANCE.getValue("trackerSDKV1Singular"))
            setProvidersWithTracker("Adjust", Property.INSTANCE.getValue("trackerSDKV1Adjust"))
            setProvidersWithTracker("AppsFlyer", Property.INSTANCE.getValue("trackerSDKV1AppsFlyer"))

            if (mapChangedByAPI[ConfigKeys.APP_ID.value] == false) {
                // The fallback is the current core appId, so a file without appId keeps the value
                // already there.
                _appId = properties.optString(ConfigKeys.APP_ID.value, com.prilerex.hivecore.Configuration.appId)
            }
            if (mapChangedByAPI[ConfigKeys.ZONE.value] == false) {
                // The zone text is upper-cased with Locale.US so locale casing rules cannot change
                // letters, then matched by enum name. A name that matches no ZoneType makes
                // valueOf throw, which ends the whole parse with false. Keys handled earlier are
                // already applied and later ones keep their previous values.
                _zone = ZoneType.valueOf(
                    properties.optString(
                        ConfigKeys.ZONE.value, ZoneType.REAL.value
                    ).uppercase(Locale.US)
                )
            }
            if (mapChangedByAPI[ConfigKeys.USE_LOG.value] == false) {
                _useLog = properties.optBoolean(ConfigKeys.USE_LOG.value, false)
            }
            if (mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] == false) {
                // Only a true file value is taken; false keeps the stored flag (the agreement sets it).
                _ageGateU13 = properties.optBoolean(ConfigKeys.AGE_GATE_U13.value, false) || com.prilerex.hivecore.Configuration.ageGateU13
            }
            if (mapChangedByAPI[ConfigKeys.SERVER_ID.value] == false) {
                _serverId = properties.optString(ConfigKeys.SERVER_ID.value, "")
            }
            if (mapChangedByAPI[ConfigKeys.PERMISSIONS.value] == false) {
                // A fresh map is stored first with SDWRITE false. Only the exact text "true" under
                // the SDWRITE entry turns it on, so "TRUE" or "1" leave it false, and any other
                // permission entries in the file are ignored.
                hashMapOf<Configuration.HIVEPermissionType, Any>().also { map ->
                    _permissions = map
                    map[Configuration.HIVEPermissionType.SDWRITE] = false

                    properties.optJSONObject(ConfigKeys.PERMISSIONS.value)?.also {
                        it.optString(Configuration.HIVEPermissionType.SDWRITE.value, "false").also {
                            map[Configuration.HIVEPermissionType.SDWRITE] = "true" == it
                        }
                    }
                }
            }
            if (mapChangedByAPI[ConfigKeys.COMPANY.value] == false) {
                // Fallbacks used when the file omits a key: company "C2S", companyIndex 1,
                // authV1Agreement true, connect timeout 10 and read timeout 15 in the core's
                // seconds fields, game log size 50, exit event false.
                _company = properties.optString(ConfigKeys.COMPANY.value, "C2S")
            }
            if (mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] == false) {
                _companyIndex = properties.optInt(ConfigKeys.COMPANY_INDEX.value, 1)
            }
            if (mapChangedByAPI[ConfigKeys.HIVE_ORIENTATION.value] == false) {
                // A missing orientation passes an empty string to getEnum, which then decides the
                // result.
                _hiveOrientation = HiveOrientation.getEnum(properties.optString(ConfigKeys.HIVE_ORIENTATION.value))
            }
            if (mapChangedByAPI[ConfigKeys.AUTH_V1_AGREEMENT.value] == false) {
                _authV1Agreement = properties.optBoolean(ConfigKeys.AUTH_V1_AGREEMENT.value, true)
            }
            if (mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] == false) {
                _httpConnectTimeout = properties.optInt(ConfigKeys.HTTP_CONNECT_TIMEOUT.value, 10)
            }
            if (mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] == false) {
                _httpReadTimeout = properties.optInt(ConfigKeys.HTTP_READ_TIMEOUT.value, 15)
            }
            if (mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] == false) {
                _maxGameLogSize = properties.optInt(ConfigKeys.MAX_GAMELOG_SIZE.value, 50)
            }
            if (mapChangedByAPI[ConfigKeys.EXIT_EVENT_ENABLED.value] == false) {
                _exitEventEnabled = properties.optBoolean(ConfigKeys.EXIT_EVENT_ENABLED.value, false)
            }

            if (mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] == false) {
                // An absent key resets the list to null. When the key is present, values come from
                // a "value" child that may be an array or a single string.
                // {"value":["email","user_friends"]} gives two entries and {"value":"email"} gives
                // one. An object without "value", or a non-object entry, gives an empty list.
                if (!properties.has(ConfigKeys.FACEBOOK_PERMISSIONS.value)) {
                    _facebookPermissions = null
                } else {
                    mutableListOf<String>().also { permissions ->
                        properties.optJSONObject("facebookPermissions")?.also {
                            (it.optJSONArray("value") ?: JSONArray().also { a ->
                                if (it.has("value")) {
                                    a.put(it.optString("value"))
                                }
                            })?.also { a ->
                                var i = 0
                                val len = a.length()
                                while (i < len) {
                                    a.optString(i++)?.also {
                                        permissions.add(it)
                                    }
                                }
                            }
                        }
                        _facebookPermissions = permissions
                    }
                }
            }

            // tracker may be an array, when there are several entries, or a single object, which
            // is wrapped in a one-element array. If the section or its child is missing,
            // trackersJsonArray keeps its previous value.
            if (mapChangedByAPI[ConfigKeys.TRACKERS.value] == false) {
                properties.optJSONObject(ConfigKeys.TRACKERS.value)?.also { trackers ->
                    val trackerArray = trackers.optJSONArray(ConfigKeys.TRACKER.value)
                    if (trackerArray != null) {
                        trackersJsonArray = trackerArray
                    } else if (trackers.has(ConfigKeys.TRACKER.value)) {
                        trackersJsonArray = JSONArray().also { a ->
                            a.put(trackers.optJSONObject(ConfigKeys.TRACKER.value))
                        }
                    }
                }
            }
            if (mapChangedByAPI[ConfigKeys.QQAPP_ID.value] == false) {
                // For these string ids the current value is passed as the fallback, so a key
                // missing from the file keeps the earlier value instead of clearing it.
                _qqAppId = Android.jsonOptString(
                    properties, ConfigKeys.QQAPP_ID.value, getQQAppId())
            }

            if (mapChangedByAPI[ConfigKeys.VKAPP_ID.value] == false) {
                _vkAppId = Android.jsonOptString(
                    properties,
                    ConfigKeys.VKAPP_ID.value,
                    getVKAppId()
                )
            }
            if (mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] == false) {
                _wechatAppId = Android.jsonOptString(
                    properties,
                    ConfigKeys.WECHATAPP_ID.value,
                    getWechatAppId()
                )
            }
            if (mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] == false) {
                _wechatAppSecret = Android.jsonOptString(
                    properties, ConfigKeys.WECHATAPP_SECRET.value, getWechatAppSecret()
                )
            }
            if (mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] == false) {
                _wechatPaymentKey = Android.jsonOptString(
                    properties,
                    ConfigKeys.WECHATPAYMENT_KEY.value,
                    getWechatPaymentKey()
                )
            }
            if (mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] == false) {
                _googleServerClientId = Android.jsonOptString(
                    properties,
                    ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value,
                    getGoogleServerClientId()
                )
            }

            if (mapChangedByAPI[ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value] == false) {
                _signInAppleServiceId = Android.jsonOptString(
                    properties,
                    ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value,
                    getSignInAppleServiceId()
                )
            }

            if (mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] == false) {
                // Written straight to Util.systemUI; a missing key resets it to 0.
                Util.systemUI = properties.optInt(ConfigKeys.SYSTEM_UI.value, 0)
            }

            if (mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] == false) {
                _hivePermissionViewOn = properties.optBoolean(
                    ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value,
                    true
                )
            }

            if (mapChangedByAPI[ConfigKeys.HIVE_COMMUNITY_URL.value] == false) {
                _hiveCommunityUrl = Android.jsonOptString(
                    properties,
                    ConfigKeys.HIVE_COMMUNITY_URL.value,
                    getHiveCommunityUrl()
                )
            }

            return true
        } catch (ex: Exception) {
            // Reaching the catch means the parse stopped at some key. Keys before it are already
            // applied and the method reports false.
            ex.printStackTrace()
            return false
        }
    }

    fun parseXmlConfigurationFile():Boolean {
        // Reads the raw resource named hive_config using the context stored on Configuration; the
        // init block takes this same path.
        return parseXmlConfigurationFile(Configuration.context, "hive_config") // default setting
    }

    fun getDeferredDeeplinkInfo():String {
        try {
            Log.d("Hive", "getDeferredDeeplinkInfo")
            val prefKey = "deferred_deeplink_info"
            // Returns the stored deferred deep link data, or an empty string when reading it
            // throws.
            val deferredDeeplinkInfo = DeferredDeeplinkActivity.getSharedPreferencesData(prefKey)
            return deferredDeeplinkInfo
        } catch (ex: Exception) {
            Log.d("Hive", "getDeferredDeeplinkInfo exception : $ex")
        }
        return ""
    }

    fun removeDeferredDeeplinkInfo() {
        try {
            Log.d("Hive", "removeDeferredDeeplinkInfo")
            val prefKey = "deferred_deeplink_info"
            // Deletes the same preference key that getDeferredDeeplinkInfo reads.
            DeferredDeeplinkActivity.removeSharedPreferencesData(prefKey);
        } catch (ex: Exception) { Log.d("Hive", "removeDeferredDeeplinkInfo exception : $ex") }
    }

    fun toMap(): MutableMap<String, Any?> {
        // Value types are mixed. Age gate, exit event, timeouts, log size, systemUI and useLog
        // become strings. companyIndex stays an Int, permission view and authV1Agreement stay
        // Booleans, orientation stays the enum, permissions stays a map and trackers stays a
        // JSONArray. zone is given by enum name and facebookPermissions may be null, so readers
        // must handle each type.
        val map = mutableMapOf<String, Any?>()
        map[ConfigKeys.AGE_GATE_U13.value] = _ageGateU13.toString()
        map[ConfigKeys.APP_ID.value] = getAppId()
        map[ConfigKeys.COMPANY.value] = _company
        map[ConfigKeys.COMPANY_INDEX.value] = _companyIndex
        map[ConfigKeys.EXIT_EVENT_ENABLED.value] = _exitEventEnabled.toString()
        map[ConfigKeys.FACEBOOK_PERMISSIONS.value] = _facebookPermissions
        map[ConfigKeys.GAME_LANGUAGE.value] = getHiveLanguage()
        map[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = _googleServerClientId
        map[ConfigKeys.HIVE_ORIENTATION.value] = _hiveOrientation
        map[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = _hivePermissionViewOn
        map[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = _httpConnectTimeout.toString()
        map[ConfigKeys.HTTP_READ_TIMEOUT.value] = _httpReadTimeout.toString()
        map[ConfigKeys.MAX_GAMELOG_SIZE.value] = _maxGameLogSize.toString()
        map[ConfigKeys.PERMISSIONS.value] = getPermissions()
        map[ConfigKeys.QQAPP_ID.value] = _qqAppId
        map[ConfigKeys.SERVER_ID.value] = _serverId
        map[ConfigKeys.SYSTEM_UI.value] = Util.systemUI.toString()
        map[ConfigKeys.TRACKERS.value] = trackersJsonArray
        map[ConfigKeys.USE_LOG.value] = _useLog.toString()
        map[ConfigKeys.VKAPP_ID.value] = _vkAppId
        map[ConfigKeys.WECHATAPP_ID.value] = _wechatAppId
        map[ConfigKeys.WECHATAPP_SECRET.value] = _wechatAppSecret
        map[ConfigKeys.WECHATPAYMENT_KEY.value] = _wechatPaymentKey
        map[ConfigKeys.ZONE.value] = _zone.name
        map[ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value] = _signInAppleServiceId
        map[ConfigKeys.AUTH_V1_AGREEMENT.value] = _authV1Agreement
        map[ConfigKeys.HIVE_COMMUNITY_URL.value] = _hiveCommunityUrl
        return map
    }

    fun migrateSdkv1PropData(): Boolean {
        Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData")

        // version 1.X Module 데이터 마이그레이션은 한번만 한다.
        return if (TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.MIGRATION_COMPLETION))) {
            // Three stages run in order: legacy module data, active-user data, then push settings.
            // A failure in either of the first two returns false without writing the completion
            // flag, so the next call starts over and rewrites values already copied. A push-stage
            // failure is only printed, and completion is still recorded.
            try {
                // Needs HiveActivity.recentActivity to be available. If it is not, the
                // exception is caught and the method returns false without marking completion.
                ModuleDataProperties.setContext(HiveActivity.recentActivity)
                ModuleDataProperties.loadProperties()

                // CommonAnalytics Migration
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, commonAnalyticsId")
                // Each legacy value is copied only when non-empty, so absent keys leave the
                // current store unchanged.
                val analyticsId = ModuleDataProperties.getProperty("common.analytics_id")
                if (!TextUtils.isEmpty(analyticsId)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - Analytic Id : $analyticsId")
                    PropertyManager.getInstance("hivecoreconfig.dat").also {
                        it.set("coreconfig.hive_analytics_id", analyticsId)
                    }
                }

                // Referrer Migration
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, referrerData")
                val referrerData = ModuleDataProperties.getProperty("referrerData")
                if (!TextUtils.isEmpty(referrerData)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - referrer : $referrerData")
                    // The active-user stage writes the same auth.referrer key later, so its value
                    // replaces this one when both sources have a referrer.
                    Property.INSTANCE.setValue("auth.referrer", referrerData)
                }

                // Peppermint Migration
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, cookieTypePropData")
                val peppermintData = ModuleDataProperties.getProperty("cookieTypePropData")
                if (!TextUtils.isEmpty(peppermintData)) {
                    try {
                        val cookieTypePropData = JSONObject(peppermintData)
                        if (cookieTypePropData.has("peppermint")) {
                            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropData) - peppermint")
                            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, cookieTypePropData.optString("peppermint"))
                        }

                        if (cookieTypePropData.has("peppermint_guest")) {
                            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropData) - peppermint_guest")
                            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, cookieTypePropData.optString("peppermint_guest"))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Peppermint Migration for peppermintInit
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, cookieTypePropDataFromPeppermint")
                // Runs after cookieTypePropData, so when both sources carry peppermint or
                // peppermint_guest, these are the values left stored. A JSON parse failure in
                // either block is printed and skipped without stopping the stage.
                val peppermintforIntData = ModuleDataProperties.getProperty("cookieTypePropDataForPeppermint")
                if (!TextUtils.isEmpty(peppermintforIntData)) {
                    try {
                        val cookieTypePropData = JSONObject(peppermintforIntData)
                        if (cookieTypePropData.has("peppermint")) {
                            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropDataForPeppermint) - peppermint")
                            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, cookieTypePropData.optString("peppermint"))
                        }

                        if (cookieTypePropData.has("peppermint_guest")) {
                            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager(cookieTypePropDataForPeppermint) - peppermint_guest")
                            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, cookieTypePropData.optString("peppermint_guest"))
                        }
                    } catch (e : Exception) {
                        e.printStackTrace()
                    }
                }

                // Analytics DID Migration
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, didData")
                val didData = ModuleDataProperties.getProperty("did_data")
                if (!TextUtils.isEmpty(didData)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - DID : $didData")
                    // The active-user stage may later replace this DID with the one from its own
                    // DID accessor.
                    Property.INSTANCE.setValue(AuthKeys.DID, didData)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
            try {
                // version 1.X ActiveUser 데이터 마이그레이션은 한번만 한다.
                ActiveUserProperties.loadProperties(HiveActivity.recentActivity.applicationContext)

                // Consent Migration
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementVersion")
                val agreementVersion = ActiveUserProperties.getProperty("agreement_version")
                if (!TextUtils.isEmpty(agreementVersion)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementVersion : $agreementVersion")
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_VERSION, agreementVersion)
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementVersionData")
                val agreementVersionData = ActiveUserProperties.getProperty("agreement_version_data")
                if (!TextUtils.isEmpty(agreementVersionData)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementVersionData : $agreementVersionData")
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_SCHEME_DATA, agreementVersionData)
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementSmsProperty")
                val agreementState = ActiveUserProperties.getProperty("agreement_sms_property")
                if (!TextUtils.isEmpty(agreementState)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementSmsProperty : $agreementState")
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, agreementState)
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementExSchemeData")
                val agreementExSchemeData = ActiveUserProperties.getProperty("agreement_ex_scheme_data")
                if (!TextUtils.isEmpty(agreementExSchemeData)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementExSchemeData : $agreementExSchemeData")
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA, agreementExSchemeData)
                }

                // Send Referrer Migration
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, sendreferrer")
                val sendreferrer = ActiveUserProperties.getProperty("send_referrer")
                if (!TextUtils.isEmpty(sendreferrer)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - sendreferrer : $sendreferrer")
                    // Only the exact value "Y" marks the referrer as sent; any other non-empty
                    // value is ignored.
                    when (sendreferrer) {
                        "Y" -> Property.INSTANCE.setValue("auth.is_sent_referrer", "true")
                    }
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, referrerActiveUser")
                val referrer = ActiveUserProperties.getProperty("referrer")
                if (!TextUtils.isEmpty(referrer)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - referrerActiveUser : $referrer")
                    Property.INSTANCE.setValue("auth.referrer", referrer)
                }

                // Privacy Migration
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, userinfoAgreePrivacy")
                val userinfoAgreePrivacy = ActiveUserProperties.getProperty("userinfo_agree_privacy")
                if (!TextUtils.isEmpty(userinfoAgreePrivacy)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - userinfoAgreePrivacy : $userinfoAgreePrivacy")
                    // Only AGREE and COMPLETED map to stored privacy states, and other values are
                    // dropped. The agreement-log and check-permission blocks below also store only
                    // the strings they recognize.
                    when (userinfoAgreePrivacy) {
                        "AGREE" -> Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_AGREE)
                        "COMPLETED" -> Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED)
                    }
                }

                // Check App Version Migration
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, downloadcheckAppVer")
                val downloadcheckAppVer = ActiveUserProperties.getProperty("downloadcheck_app_ver")
                if (!TextUtils.isEmpty(downloadcheckAppVer)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - downloadcheckAppVer : $downloadcheckAppVer")
                    Property.INSTANCE.setValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION, downloadcheckAppVer)
                }

                // Agreement Log Migration
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, migrateSdkv1PropData")
                val agreementLogProperty = ActiveUserProperties.getProperty("agreement_log_property")
                if (!TextUtils.isEmpty(agreementLogProperty)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementLogProperty : $agreementLogProperty")
                    when (agreementLogProperty) {
                        "agreement_log_sending" -> Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_SENDING)
                        "agreement_log_completed" -> Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED)
                    }
                }

                // Permission Check Migration
                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, permissionCheck")
                val permissionCheck = ActiveUserProperties.getProperty("permission_check")
                if (!TextUtils.isEmpty(permissionCheck)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - permissionCheck : $permissionCheck")
                    // Any non-empty legacy value counts, and the page is marked shown with "true"
                    // whatever was stored. Once this is set, setHivePermissionViewOn keeps the
                    // permission view on.
                    Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN, "true")
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, checkPermissionData")
                val checkPermissionData = ActiveUserProperties.getProperty("check_permission_data")
                if (!TextUtils.isEmpty(checkPermissionData)) {
                    when (checkPermissionData) {
                        "check_permission_checked" -> {
                            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - checkPermissionData : $checkPermissionData")
                            Property.INSTANCE.setValue(AuthKeys.IS_CHECKED_PERMISSION, "true")
                        }
                    }
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, agreementCountryVersionWithVid")
                val agreementCountryVersionWithVid = ActiveUserProperties.getProperty("agreement_country_version_with_vid")
                if (!TextUtils.isEmpty(agreementCountryVersionWithVid)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementCountryVersionWithVid : $agreementCountryVersionWithVid")
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, agreementCountryVersionWithVid)
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, permissionViewDataShown")
                val permissionViewDataShown = ActiveUserProperties.getProperty("permission_view_data_shown")
                if (!TextUtils.isEmpty(permissionViewDataShown)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - permissionViewDataShown : $permissionViewDataShown")
                    Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_DATA_SHOWN, "true")
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, auDidData")
                // Read through a separate DID accessor. When non-empty, it overwrites the DID
                // copied from module data earlier in this run.
                val auDidData = ActiveUserProperties.getDIDProperty(HiveActivity.recentActivity.applicationContext, "did_data")
                if (!TextUtils.isEmpty(auDidData)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - DID : $auDidData")
                    Property.INSTANCE.setValue(AuthKeys.DID, auDidData)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

            try {
                PropertyUtil.getInstance(HiveActivity.recentActivity.applicationContext)
                // PropertyUtil is set up with the application context and loaded before any
                // getProperty call below.
                PropertyUtil.loadProperty()

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, fcmRegistrationId")
                val fcmRegistrationId = PropertyUtil.getProperty("FCM_REG_ID")
                if (!TextUtils.isEmpty(fcmRegistrationId)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - fcmRegistrationId : $fcmRegistrationId")
                    Property.INSTANCE.setValue(PushKeys.REGID_FCM, fcmRegistrationId)
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, amazonRegistrationId")
                val amazonRegistrationId = PropertyUtil.getProperty("AmazonPushRegId")
                if (!TextUtils.isEmpty(amazonRegistrationId)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - amazonRegistrationId : $amazonRegistrationId")
                    Property.INSTANCE.setValue(PushKeys.REGID_AMAZON, amazonRegistrationId)
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, usePush")
                val usePush = PropertyUtil.getProperty("isPush")
                if (!TextUtils.isEmpty(usePush)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - usePush : $usePush")
                    // Legacy "0" and "2" both map to off ("0"), and any other non-empty value maps
                    // to on ("1"), so "1" or "3" become "1". Sound and vibration below use the
                    // same rule.
                    when (usePush) {
                        "0", "2" -> Property.INSTANCE.setValue(PushKeys.USE_PUSH, "0")
                        else -> Property.INSTANCE.setValue(PushKeys.USE_PUSH, "1")
                    }
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, push sound")
                val usePushSound = PropertyUtil.getProperty("isSound")
                if (!TextUtils.isEmpty(usePushSound)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - usePushSound : $usePushSound")
                    when (usePushSound) {
                        "0", "2" -> Property.INSTANCE.setValue(PushKeys.USE_SOUND, "0")
                        else -> Property.INSTANCE.setValue(PushKeys.USE_SOUND, "1")
                    }
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, push vib")
                val usePushVib = PropertyUtil.getProperty("isVib")
                if (!TextUtils.isEmpty(usePushVib)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - usePushVib : $usePushVib")
                    when (usePushVib) {
                        "0", "2" -> Property.INSTANCE.setValue(PushKeys.USE_VIB, "0")
                        else -> Property.INSTANCE.setValue(PushKeys.USE_VIB, "1")
                    }
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, pushNotice")
                val pushNotice = PropertyUtil.getProperty("isAgreeNotice")
                if (!TextUtils.isEmpty(pushNotice)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - pushNotice : $pushNotice")
                    // Only "1" means agreed. Every other non-empty value, including "true", is
                    // stored as "false". The night setting below follows the same rule.
                    when (pushNotice) {
                        "1" -> Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, "true")
                        else -> Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, "false")
                    }
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, pushNight")
                val pushNight = PropertyUtil.getProperty("isAgreeNight")
                if (!TextUtils.isEmpty(pushNight)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - pushNight : $pushNight")
                    when (pushNight) {
                        "1" -> Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, "true")
                        else -> Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, "false")
                    }
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, localOperation")
                val localOperation = PropertyUtil.getProperty("isOperation")
                if (!TextUtils.isEmpty(localOperation)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - localOperation : $localOperation")
                    // The local and remote operation values are copied as they are, without the
                    // conversion applied to the flags above.
                    Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, localOperation)
                }

                Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, remoteOperation")
                val remoteOperation = PropertyUtil.getProperty("isGCMOperation")
                if (!TextUtils.isEmpty(remoteOperation)) {
                    Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, Push - remoteOperation : $remoteOperation")
                    Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, remoteOperation)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // version 1.X 마이그레이션 완료 처리는 한번만 한다.
            Property.INSTANCE.setValue(AuthKeys.MIGRATION_COMPLETION, "true")

            // for debug
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, sdk v1 migration process over")
            true
        } else {
            // for debug
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, already completed migration")
            true
        }
    }

    /**
     * Applies options from a JSON argument object mostly through the public setters, so each
     * applied value is flagged and a later parseXmlConfigurationFile will not override it. The
     * context is only checked for null. Keys are optional and handled independently; any exception
     * prints its trace and returns false, keeping whatever was applied before it.
     */
    fun parseArgConfigurationData(context: Context?, argJsonData: JSONObject): Boolean {
        Log.e("Hive", "ConfigurationImpl parseArgConfigurationData")

        if (context == null) {
            Log.e("Hive", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()")
            return false
        }

        try {
            Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, parse data start")
            // showLog can only turn logging on: false or absent leaves it unchanged. Only
            // Logger.logEnable is set, not the core flag.
            if (argJsonData.has("showLog") && argJsonData.optBoolean("showLog")) {
                Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showLog true")
                Logger.logEnable = true
            }

            // The presence of useSandbox is enough: true selects SANDBOX and false selects REAL.
            if (argJsonData.has("useSandbox")) {
                val zoneType: ZoneType
                if (argJsonData.optBoolean("useSandbox")) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, useSandbox")
                    zoneType = ZoneType.SANDBOX
                } else {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, useLive")
                    zoneType = ZoneType.REAL
                }

                setZone(zoneType)
            }

            if (argJsonData.has("appId") && argJsonData.optString("appId").isNotEmpty()) {
                Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, appId")
                val appId = argJsonData.optString("appId")
                setAppId(appId)
            }

            // Replaces the whole permissions map with one holding only SDWRITE:
            // {"permissionWriteExternalStorage":true} gives {SDWRITE=true}. Other permission
            // entries stored before are dropped.
            if (argJsonData.has("permissionWriteExternalStorage")) {
                val permissionWriteExternalStorage: String
                val type: HIVEPermissionType
                val permissions = hashMapOf<Configuration.HIVEPermissionType, Any>()

                if (argJsonData.optBoolean("permissionWriteExternalStorage")) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage true")
                    permissionWriteExternalStorage = "true"
                    type = HIVEPermissionType.SDWRITE
                } else {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage false")
                    permissionWriteExternalStorage = "false"
                    type = HIVEPermissionType.SDWRITE
                }

                permissions[type] = "true" == permissionWriteExternalStorage
                setPermissions(permissions)
            }

            if (argJsonData.has("serverId") && argJsonData.optString("serverId").isNotEmpty()) {
                Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, serverId : ${argJsonData.optString("serverId")}")
                val serverId = argJsonData.optString("serverId")
                setServerId(serverId)
            }

            if (argJsonData.has("gameLanguage") && argJsonData.optString("gameLanguage").isNotEmpty()) {
                Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, gameLanguage : ${argJsonData.optString("gameLanguage")}")
                setHiveLanguage(argJsonData.optString("gameLanguage"), false)
            }

            // The notice-popup flag is set directly on AuthImpl. It is not flagged here and does
            // not appear in toMap.
            if (argJsonData.has("showNotice")) {
                if (!argJsonData.optBoolean("showNotice")) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showNotice false")
                    AuthImpl.showsNoticePopup = false
                } else {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showNotice true")
                    AuthImpl.showsNoticePopup = true
                }
            }

            // Only a positive value is applied, and only to the connect timeout; the read timeout
            // is unchanged. 0 or a non-numeric value, for which optInt gives 0, is ignored.
            if (argJsonData.has("timeoutSeconds") && argJsonData.optInt("timeoutSeconds") > 0) {
                Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, timeoutSeconds : ${argJsonData.optInt("timeoutSeconds")}")
                val timeoutSeconds = argJsonData.optInt("timeoutSeconds")
                setHttpConnectTimeout(timeoutSeconds)
            }

            // Passing false may still end with true, because setHivePermissionViewOn forces true
            // when the permission-view-page property is already stored.
            if (argJsonData.has("showHivePermissionView")) {
                if (!argJsonData.optBoolean("showHivePermissionView")) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showHivePermissionView false")
                    setHivePermissionViewOn(false)
                } else {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showHivePermissionView true")
                    setHivePermissionViewOn(true)
                }
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

}
