/*
 * Holds the SDK's process-wide settings in one singleton, some of them in memory only and some
 * persisted through a PropertyManager backed by the CORE_CONFIG file. Persisted values (language,
 * analytics id, age gate, mirror URL, whitelist domains) are read when the object initializes, and
 * each setter writes back immediately with set or remove followed by write. processLanguage turns
 * a raw language code into one of the supported codes by matching the default locale's script
 * first, then its country, then the bare language, and finally falling back to English. Several
 * properties can be set only once, so the first call wins.
 */
package com.prilerex.hivecore

import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

object Configuration {

    enum class ZoneType(val value:String) {
        REAL("real"),
        SANDBOX("sandbox"),
        TEST("test"),
        DEV("dev");

        companion object {
            /**
             * Matching is exact and case-sensitive against each value, so "Real" or an unknown
             * string resolves to REAL rather than failing.
             */
            fun getEnum(value: String): ZoneType  {
                values().forEach {
                    if (value == it.value) {
                        return it
                    }
                }
                return REAL
            }
        }
    }

    /**
     * Null means no type has been chosen yet, which lets interfaceType report a default without
     * fixing it.
     */
    private var interfaceTypeOrNull: InterfaceType? = null

    /**
     * Reads return V4 until a type is set. Only the first assignment sticks and later ones are
     * ignored, even when the first assignment came after reads that saw V4.
     */
    var interfaceType: InterfaceType
        get() {
            return interfaceTypeOrNull ?: InterfaceType.V4
        }
        set(value) {
            if (interfaceTypeOrNull == null) {
                interfaceTypeOrNull = value
            }
        }

    /**
     * Recomputed on every read from interfaceType, so it follows whichever type was set first.
     */
    val interfaceVersion: String get() = when(interfaceType) {
        InterfaceType.C2S -> "C2S.20.0.0"
        InterfaceType.V1 -> "1.20.0.0"
        InterfaceType.V4 -> "4.16.0.3"
    }
    var androidOnPc: Boolean = false

    var zone: ZoneType = ZoneType.REAL
    var facebookPermissionList: List<String>? = null

    var readTimeoutSeconds: Int = 30
    var connectTimeoutSeconds: Int = 30
    var retryNetwork = true

    var company: String = ""
    var companyIndex: Int = -1
    var appindex: Int = -1
    var appId = Product.getAppIdentifier() ?: ""
    var hiveCertificationKey: String = ""
    var serverId: String = ""
    var sdkVersion: String = ""
    var sdkBuildTime: String = "202207271726"
    var googleServerClientId: String = ""
    var wechatSecret: String = ""
    var wechatPaymentKey: String = ""

    var adjustKey = ""

    var adjustSecretId = ""
    var adjustInfo1 = ""
    var adjustInfo2 = ""
    var adjustInfo3 = ""
    var adjustInfo4 = ""

    var singularKey = ""

    var appsflyerKey = ""
    var hiveCommunityUrl : String = ""
    var isMirrorUrlDirect = false

    enum class HIVELanguage(val value:String) {
        LanguageAR("ar"),
        LanguageDE("de"),
        LanguageEN("en"),
        LanguageES("es"),
        LanguageFR("fr"),
        LanguageIN("in"),
        LanguageIT("it"),
        LanguageJA("ja"),
        LanguageKO("ko"),
        LanguagePT("pt"),
        LanguageRU("ru"),
        LanguageTH("th"),
        LanguageTR("tr"),
        LanguageVI("vi"),
        LanguageZHS("zh-hans"),
        LanguageZHT("zh-hant");

        companion object {
            /**
             * An unknown code yields LanguageEN, matching HIVE_LANGUAGE_DEFAULT.
             */
            fun getEnum(value: String): HIVELanguage {
                values().forEach {
                    if(it.value == value) return it
                }
                return LanguageEN
            }
        }
    }

    private val HIVE_LANGUAGE_DEFAULT = HIVELanguage.LanguageEN

    /**
     * Returns the resolved code and, as side effects, persists it under HIVE_LANGUAGE and pushes
     * it to HiveContext.updateLocale. A null or blank input uses Platform.language, or "en" when
     * that is null.
     */
    private fun processLanguage(inputLanguage: String?) : String {
        var language = if (inputLanguage.isNullOrBlank()) {
            Platform.language ?: HIVE_LANGUAGE_DEFAULT.value
        } else {
            inputLanguage
        }
        var standardLanguage: String? = null

        var jsonDataStandardLanguageTable = JSONObject()
        var jsonDataExceptionLanguageTable = JSONObject()
        var jsonDataStandardLanguage = "{\"ko\":\"ko\",\"en\":\"en\",\"ja\":\"ja\",\"zh-hans\":\"zh-hans\",\"zh-hant\":\"zh-hant\",\"ru\":\"ru\",\"de\":\"de\",\"fr\":\"fr\",\"es\":\"es\",\"id\":\"id\",\"th\":\"th\",\"tr\":\"tr\",\"vi\":\"vi\",\"it\":\"it\",\"pt\":\"pt\",\"ar\":\"ar\",\"zh\":\"exception\",\"zh_HK\":\"zh-hant\",\"zh_TW\":\"zh-hant\",\"zh_MO\":\"zh-hant\",\"zh_CN\":\"zh-hans\",\"zh_SG\":\"zh-hans\"}"
        var jsonDataExceptionLanguage = "{\"zh\":\"zh-hant\"}"


        try {
            jsonDataStandardLanguageTable = JSONObject(jsonDataStandardLanguage)
        } catch (e: JSONException) {
            Logger.coreLog("[Configuration] processLanguage() jsonDataStandardLanguageTable e: ${e.message}", Logger.LogType.Warning)
        }
        try {
            jsonDataExceptionLanguageTable = JSONObject(jsonDataExceptionLanguage)
        } catch (e: JSONException) {
            Logger.coreLog("[Configuration] processLanguage() jsonDataExceptionLanguageTable e: ${e.message}", Logger.LogType.Warning)
        }

        var scriptCode: String? = null
        // The table's language keys are lowercase, so the input is lowercased before any lookup;
        // country codes are uppercased separately below.
        language = language.lowercase(java.util.Locale.US)

        // The script comes from the default locale through reflection, not from the input. A
        // locale without a script gives an empty string, which yields a key such as "en-" that
        // matches nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                val locale = java.util.Locale.getDefault()
                val getScript = locale.javaClass.getMethod("getScript")

                scriptCode = getScript.invoke(locale) as String
                scriptCode = scriptCode.lowercase(java.util.Locale.US)
            } catch (e: java.lang.Exception) {
                val stackTraceElementArray = e.stackTrace
            }

        }

        /// ex) zh-hant, sr_Cyrl :: Serbian & Cyrillic
        if (scriptCode != null) {
            // Example: language "zh" with script "hant" builds "zh-hant", which maps to "zh-hant".
            val languageScriptCode = String.format("%s-%s", language, scriptCode)
            val joinedLanguageScriptCode = languageScriptCode.lowercase(java.util.Locale.US)

            try {
                standardLanguage = jsonDataStandardLanguageTable.opt(joinedLanguageScriptCode) as String?
            } catch (e: java.lang.Exception) {
                Logger.coreLog("[Configuration] processLanguage() scriptCode e: ${e.message}", Logger.LogType.Warning)
            }

        }

        /// ex) zh_HK, zh_TW :: Hong Kong & Taiwan
        val countryName = java.util.Locale.getDefault().country
        val countryCode = countryName.uppercase(java.util.Locale.US)

        // Only tried when the script lookup failed. Example: "zh" on a device in Taiwan builds
        // "zh_TW", which maps to "zh-hant".
        if (standardLanguage == null) {
            val languageCountryCode = String.format("%s_%s", language, countryCode)

            try {
                standardLanguage = jsonDataStandardLanguageTable.opt(languageCountryCode) as String?
            } catch (e: java.lang.Exception) {
                Logger.coreLog("[Configuration] processLanguage() countryCode e: ${e.message}", Logger.LogType.Warning)
            }

        }

        /// matching final
        if (standardLanguage == null) {
            var currentLanguage = language.lowercase(java.util.Locale.US)

            try {
                // For a code missing from the table, opt returns null and the non-null cast
                // throws. The catch logs the error, and standardLanguage stays null so the default
                // applies below.
                currentLanguage = jsonDataStandardLanguageTable.opt(currentLanguage) as String

                // Bare "zh" is marked "exception" in the main table and resolved through the
                // second table. Example: "zh" with no matching script or country ends as
                // "zh-hant".
                if (currentLanguage == "exception") {
                    currentLanguage = jsonDataExceptionLanguageTable.opt(language) as String
                }

                standardLanguage = currentLanguage
            } catch (e: java.lang.Exception) {
                Logger.coreLog("[Configuration] processLanguage() currentLanguage e: ${e.message}", Logger.LogType.Warning)
            }

        }

        // Example: "pl" matches none of the three lookups and ends as "en".
        if (standardLanguage == null) {
            standardLanguage = HIVE_LANGUAGE_DEFAULT.value
        }

        PropertyManager.getInstance(CORE_CONFIG).set(HIVE_LANGUAGE, standardLanguage)
        PropertyManager.getInstance(CORE_CONFIG).write()

        HiveContext.updateLocale(standardLanguage)

        return standardLanguage
    }


    /**
     * A stored non-blank value is used as is without re-resolving. Otherwise the language is
     * resolved from the platform. The const keys declared below are compile-time constants, so
     * this initializer can use them. Each assignment runs processLanguage, so the stored field is
     * always the resolved code and is persisted.
     */
    var gameLanguage: String = PropertyManager.getInstance(CORE_CONFIG).get(HIVE_LANGUAGE)?.let { if (it.isNotBlank()) it else processLanguage(null) } ?: processLanguage(null)
        set(value) {
            field = processLanguage(value)
        }

    private const val CORE_CONFIG = "hivecoreconfig.dat"

    private const val HIVE_COUNTRY = "coreconfig.hive_country"
    private const val HIVE_COUNTRY_DEFAULT = "UNKNOWN"

    /**
     * Accepts the first value that replaces "UNKNOWN" and ignores later ones. Assigning "UNKNOWN"
     * itself leaves it open.
     */
    var hiveCountry = HIVE_COUNTRY_DEFAULT
        set(value) {
            if (field == HIVE_COUNTRY_DEFAULT) {
                field = value
            }
        }

    private const val HIVE_LANGUAGE = "coreconfig.hive_language"

    private const val HIVE_TIMEZONE = "coreconfig.hive_timezone"

    /**
     * An empty time zone takes the device's: its id and its offset from UTC in seconds.
     */
    private fun putHiveTimeZone(timezone: JSONObject) = timezone.apply {
        // The check runs on every read, so the device zone is filled into the same object once,
        // and later reads see the keys already present.
        if (!keys().hasNext()) {
            val deviceZone = java.util.TimeZone.getDefault()
            put("id", deviceZone.id)
            put("offset", deviceZone.getOffset(System.currentTimeMillis()) / 1000)
        }
    }
    var timezone = JSONObject()
        get() {
            return putHiveTimeZone(field)
        }

        set(value) {
            // A new value replaces the field only when the current object already has keys.
            // Because the getter fills an empty field, any read before the first assignment makes
            // it replaceable.
            if (field.keys().hasNext()) {
                field = value
            }
        }

    /**
     * Computed once per process. The stored UUID is reused when it parses; a missing or malformed
     * one is replaced by a random UUID, which is persisted before encoding.
     */
    val analyticsId: String by lazy {
        var uuid = PropertyManager.getInstance(CORE_CONFIG).get(HIVE_ANALYTICS_ID)?.let {
            try {
                UUID.fromString(it)
            } catch (e: Exception) {
                Logger.coreLog("load AnalyticsId exception : ${e}", Logger.LogType.Warning)
                null
            }
        }


        if (uuid == null) {
            uuid = UUID.randomUUID()
            PropertyManager.getInstance(CORE_CONFIG).set(HIVE_ANALYTICS_ID, uuid.toString())
            PropertyManager.getInstance(CORE_CONFIG).write()
        }

        // Packs the UUID into 16 bytes, with the low 64 bits first and each half little-endian.
        // Base64 without line breaks then gives a 24-character string ending in "==".
        uuid.run {
            val byteArray = ByteArray(16)
            val buffer = ByteBuffer.wrap(byteArray)

            buffer.order(ByteOrder.LITTLE_ENDIAN)
            buffer.putLong(leastSignificantBits)
            buffer.putLong(mostSignificantBits)
            Base64.encodeToString(buffer.array(), Base64.NO_WRAP)
        }
    }

    private const val HIVE_ANALYTICS_ID = "coreconfig.hive_analytics_id"

    private const val HIVE_AGE_GATE_U13 = "coreconfig.hive_age_gate_u13"
    /**
     * Missing values read as "false". toBoolean accepts only "true" (case-insensitive) as true.
     */
    var ageGateU13 = (PropertyManager.getInstance(CORE_CONFIG).get(HIVE_AGE_GATE_U13, "false").toBoolean())

        set(value) {
            // Persists only on a real change, so reassigning the same value does not rewrite the
            // file.
            if (field != value) {
                field = value
                PropertyManager.getInstance(CORE_CONFIG).set(HIVE_AGE_GATE_U13, value.toString())
                PropertyManager.getInstance(CORE_CONFIG).write()
            }
        }

    var isUrlEncode = "Y"
    private const val MIRROR_URL = "coreconfig.mirror_url"

    /**
     * Starts from the persisted value, or null when none is stored.
     */
    var mirrorUrl = PropertyManager.getInstance(CORE_CONFIG).get(MIRROR_URL)
        set(value) {
            field = value
            PropertyManager.getInstance(CORE_CONFIG).let {
                // Assigning null deletes the stored entry instead of saving a null, so the next
                // launch also starts at null.
                if (value == null) {
                    it.remove(MIRROR_URL)
                } else {
                    it.set(MIRROR_URL, value)
                }
                it.write()
            }
        }

    private const val WHITELIST_DOMAIN = "coreconfig.whitelist_domain"

    /**
     * Same persistence rules as mirrorUrl: loaded at startup, saved on every assignment, and
     * removed when set to null.
     */
    var whiteListDomains = PropertyManager.getInstance(CORE_CONFIG).get(WHITELIST_DOMAIN)
        set(value) {
            field = value
            PropertyManager.getInstance(CORE_CONFIG).let {
                if (value == null) {
                    it.remove(WHITELIST_DOMAIN)
                } else {
                    it.set(WHITELIST_DOMAIN, value)
                }
                it.write()
            }
        }

    var metaData: JSONObject? = null

    var chinaMarketVivoOpenId: String = ""
    var chinaMarketVivoAppId: String = ""

    enum class InterfaceType {
        C2S,
        V1,
        V4,
    }

}
