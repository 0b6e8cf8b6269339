/*
 * Exposes the SDK's configuration as one object whose properties mostly read and write straight
 * through to ConfigurationImpl, so values live there and are not cached here. The context property
 * is the exception: reads return the most recent HiveActivity once it is initialized, and
 * HiveCoreInitProvider.initContext otherwise. The update methods store a value and then ask
 * Promotion and PushImpl to refresh. Several calls are wrapped in LoggerImpl called and return
 * logs. The first access to the object runs its init block, which copies the SDK version into the
 * hivecore Configuration.
 */
package com.galvivo

import android.annotation.SuppressLint
import android.content.Context

import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.push.PushImpl

import org.json.JSONArray

@SuppressLint("StaticFieldLeak")
object Configuration {
    /**
     * Takes the simple name of com.galvivo.ui.Configuration, which is also "Configuration". Log lines
     * from this object therefore carry that tag.
     */
    val TAG = com.galvivo.ui.Configuration::class.java.simpleName

    /**
     * Each constant's value repeats its name. setConfigurations puts that string in its log line
     * and hands the constant and its string value to ConfigurationImpl.
     */
    enum class HiveConfigType(val value: String) {
        googleServerClientId("googleServerClientId"),
        wechatSecret("wechatSecret"),
        wechatPaymentKey("wechatPaymentKey"),
        adjustKey("adjustKey"),
        adjustSecretId("adjustSecretId"),
        adjustInfo1("adjustInfo1"),
        adjustInfo2("adjustInfo2"),
        adjustInfo3("adjustInfo3"),
        adjustInfo4("adjustInfo4"),
        singularKey("singularKey"),
        appsflyerKey("appsflyerKey")
    }

    /**
     * An instance given to getMetaData is passed unchanged to ConfigurationImpl.getMetaData, which
     * decides when and with what result it is called.
     */
    interface GetMetaDataListener {
        fun onGetMetaData(result: ResultAPI, data: String)
    }

    enum class HIVECustomUIType(val value: String) {
        SIGN_IN("signIn"),
        CONNECT("connect"),
        ACHIEVEMENT("achievement"),
        SYNC_ACCOUNT("syncAccount")
    }

    enum class HIVEPermissionType(val value: String) {
        SDWRITE("sdwrite")
    }


    /**
     * * HiveSDK 버전 정보
     */
    fun getHiveSDKVersion(): String = Const.HIVE_SDK_VERSION

    /**
     * context
     */
    var context: Context
        get() = if (HiveActivity.isActivityInitialized()) HiveActivity.recentActivity else HiveCoreInitProvider.initContext
        set(context) {
            // Stores the application context when one is available, else the given context. Reads
            // do not always return it: while HiveActivity reports an initialized activity, the
            // getter returns the recent activity instead.
            HiveCoreInitProvider.initContext = context.applicationContext ?: context
        }

    /**
     * Certification key
     * @param hiveCertificationKey
     */
    var hiveCertificationKey: String
        get() = ConfigurationImpl.getHiveCertificationKey()
        set(hiveCertificationKey) {
            ConfigurationImpl.setHiveCertificationKey(hiveCertificationKey)
        }


    /**
     * Hive community URL
     * @param hiveCommunityUrl
     * @see Hive Community Url
     */
    var hiveCommunityUrl: String
        get() = ConfigurationImpl.getHiveCommunityUrl()
        set(url) {
            ConfigurationImpl.setHiveCommunityUrl(url)
        }


    /**
     * system UI visibility
     * {https://developer.android.com/training/system-ui/immersive.html}
     */
    var systemUI: Int
        get() = ConfigurationImpl.getSystemUI()
        set(systemUI) {
            ConfigurationImpl.setSystemUI(systemUI)
        }


    /**
     * useLog
     */
    var useLog: Boolean
        get() = ConfigurationImpl.getUseLog()
        set(useLog) {
            ConfigurationImpl.setUseLog(useLog)
        }


    /**
     * facebookPermissions
     */
    var facebookPermissions: List<String>?
        get() = ConfigurationImpl.getFacebookPermissions()
        set(permissions) {
            // A null list is handed to ConfigurationImpl as is, since the property type allows it.
            ConfigurationImpl.setFacebookPermissions(permissions)
        }


    /**
     * hive theme
     */
    var hiveTheme: com.galvivo.ui.Configuration.HiveTheme
        get() = ConfigurationImpl.getHiveTheme()
        set(hiveTheme) {
            ConfigurationImpl.setHiveTheme(hiveTheme)
        }


    /**
     * hive orientation
     */
    var hiveOrientation: String
        get() {
            val hiveOrientation: com.galvivo.ui.Configuration.HiveOrientation = ConfigurationImpl.getHiveOrientation()
            // ConfigurationImpl keeps the orientation as an enum, and this property exposes it as
            // the enum's value string. The setter below turns a string back into the enum with
            // HiveOrientation.getEnum.
            return hiveOrientation.value
        }
        set(hiveOrientation) {
            val hiveOrientationEnum: com.galvivo.ui.Configuration.HiveOrientation = com.galvivo.ui.Configuration.HiveOrientation.getEnum(hiveOrientation)
            ConfigurationImpl.setHiveOrientation(hiveOrientationEnum)
        }


    /**
     * hive country, hive language
     */
    val hiveCountry: String
        get() = ConfigurationImpl.getHiveCountry()

    var gameLanguage: String
        get() = ConfigurationImpl.getHiveLanguage()
        set(lang) {
            // Every write passes false as the second argument. updateGameLanguage reaches
            // ConfigurationImpl through this same setter.
            ConfigurationImpl.setHiveLanguage(lang, false)
        }

    /**
     * hive time zone
     */
    val hiveTimeZone: String
        get() = ConfigurationImpl.getHiveTimeZone().toString()


    /**
     * http connect timeout
     */
    var httpConnectTimeout: Int
        get() = ConfigurationImpl.getHttpConnectTimeout()
        set(timeout) {
            ConfigurationImpl.setHttpConnectTimeout(timeout)
        }


    /**
     * http read timeout
     */
    var httpReadTimeout: Int
        get() = ConfigurationImpl.getHttpReadTimeout()
        set(timeout) {
            ConfigurationImpl.setHttpReadTimeout(timeout)
        }


    /**
     * app id
     */
    var appId: String
        get() = ConfigurationImpl.getAppId()
        set(appId) {
            ConfigurationImpl.setAppId(appId)
        }


    /**
     * company
     */
    var company: String
        get() = ConfigurationImpl.getCompany()
        set(company) {
            ConfigurationImpl.setCompany(company)
        }


    /**
     * permissions
     */
    var permissions: Map<HIVEPermissionType, Any>
        get() = ConfigurationImpl.getPermissions()
        set(permissions) {
            ConfigurationImpl.setPermissions(permissions)
        }


    /**
     * trackers
     */
    var trackers: JSONArray
        get() = ConfigurationImpl.getTrackers()
        set(trackers) {
            ConfigurationImpl.setTrackers(trackers)
        }


    /**
     * Each read parses the XML configuration file again. A failed parse yields null and a
     * successful one yields the map from ConfigurationImpl.toMap, so callers pay the parse cost on
     * every access.
     */
    val configuration: Map<String, Any?>?
        get() {
            val res: Boolean = ConfigurationImpl.parseXmlConfigurationFile()
            return if (res) ConfigurationImpl.toMap() else null
        }

    /**
     * The listener's toString goes into the called log. The return log, with an empty message, is
     * written as soon as ConfigurationImpl.getMetaData returns.
     */
    fun getMetaData (key: String, forceReload: Boolean, listener: GetMetaDataListener) {
        val log = "listener = $listener"
        LoggerImpl.apiCalledLog(TAG, log)

        ConfigurationImpl.getMetaData(key, forceReload, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * vk appid
     */
    var vkAppId: String
        get() = ConfigurationImpl.getVKAppId()
        set(appId) {
            ConfigurationImpl.setVKAppId(appId)
        }


    /**
     * zone
     */
    var zone: com.prilerex.hivecore.Configuration.ZoneType
        get() = ConfigurationImpl.getZone()
        set(zone) {
            ConfigurationImpl.setZone(zone)
        }

    /* serverId */
    var serverId: String
        get() = ConfigurationImpl.getServerId()
        set(serverId) {
            ConfigurationImpl.setServerId(serverId)
        }


    /* ageGateU13 */
    var ageGateU13: Boolean
        get() = ConfigurationImpl.getAgeGateU13()
        set(ageGateU13) {
            ConfigurationImpl.setAgeGateU13(ageGateU13)
        }


    /* maxGameLogSize */
    var maxGameLogSize: Int
        get() = ConfigurationImpl.getMaxGameLogSize()
        set(max) {
            ConfigurationImpl.setMaxGameLogSize(max)
        }

    /**
     * analytics
     */
    var analyticsQueueLimit: Int
        get() = ConfigurationImpl.getAnalyticsQueueLimit()
        set(max) {
            ConfigurationImpl.setAnalyticsQueueLimit(max)
        }
    var analyticsSendLimit: Int
        get() = ConfigurationImpl.getAnalyticsSendLimit()
        set(max) {
            ConfigurationImpl.setAnalyticsSendLimit(max)
        }
    var analyticsSendCycleSeconds: Float
        get() = ConfigurationImpl.getAnalyticsSendCycleSeconds()
        set(sec) {
            ConfigurationImpl.setAnalyticsSendCycleSeconds(sec)
        }
    /**
     * Read-only here, like referenceSDKVersion and the WeChat and QQ values below, since this
     * object defines no setter for them.
     */
    val exitEventEnabled: Boolean
        get() = ConfigurationImpl.getExitEventEnabled()

    var companyIndex: Int
        get() = ConfigurationImpl.getCompanyIndex()
        set(index) {
            ConfigurationImpl.setCompanyIndex(index)
        }

    val referenceSDKVersion: String
        get() = ConfigurationImpl.getReferenceSDKVersion()

    fun setHivePermissionViewOn(isOn: Boolean) {
        ConfigurationImpl.setHivePermissionViewOn(isOn)
    }

    /**
     * Order matters: the new language is stored first, so Promotion.updatePromotionData and
     * PushImpl.onUpdateGameLanguage run only after ConfigurationImpl holds it.
     */
    fun updateGameLanguage(language: String) {
        val log = language
        LoggerImpl.apiCalledLog(TAG, log)

        this.gameLanguage = language
        Promotion.updatePromotionData()
        PushImpl.onUpdateGameLanguage()

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Follows the same sequence as updateGameLanguage, with PushImpl.onUpdateServerId as the push
     * hook. Assigning through serverId stores the new value before both refreshes run.
     */
    fun updateServerId(serverId: String) {
        val log = serverId
        LoggerImpl.apiCalledLog(TAG, log)

        this.serverId = serverId
        Promotion.updatePromotionData()
        PushImpl.onUpdateServerId()

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * May return null, because the result comes straight from ConfigurationImpl for the given
     * language.
     */
    fun getPermissionViewData(language: com.prilerex.hivecore.Configuration.HIVELanguage): Permission.PermissionViewData? {
        return ConfigurationImpl.getPermissionViewData(language)
    }

    /**
     * Both log calls use AuthV4.TAG, so these lines carry that tag rather than this object's TAG.
     */
    fun setConfigurations(configType: HiveConfigType, value: String) {
        val log = "configType: ${configType.value}, value: $value"
        LoggerImpl.apiCalledLog(AuthV4.TAG, log)

        ConfigurationImpl.setConfigurations(configType, value)

        LoggerImpl.apiReturnLog(AuthV4.TAG, "")
    }

    val wechatAppSecret: String
        get() = ConfigurationImpl.getWechatAppSecret()

    val wechatAppId: String
        get() = ConfigurationImpl.getWechatAppId()

    val wechatPaymentKey: String
        get() = ConfigurationImpl.getWechatPaymentKey()

    val qqAppId: String
        get() = ConfigurationImpl.getQQAppId()


    /**
     * Runs once, when the object is first touched, so hivecore's Configuration.sdkVersion is set
     * only after some member here has been used.
     */
    init {
        com.prilerex.hivecore.Configuration.sdkVersion = Const.HIVE_SDK_VERSION
    }
}
