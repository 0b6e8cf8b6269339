/*
 * Detects whether the app was updated, or the device's environment changed, since values were last
 * persisted. checkDeviceChanged reads current device and configuration values into the public
 * fields and compares each with the copy stored under its DEVICECHECK key. saveDeviceInfo writes
 * those fields back, so the next check compares against them. checkDownload and
 * saveCheckDownloadResult do the same for the app version alone, under one of two keys chosen by
 * isPrepare. The fields, and curVersion in particular, are shared state: each save method writes
 * whatever the most recent check left there.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthVerifier
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl

object AuthV4Verifier {

    // 디바이스정보
    var country: String? = null
        private set
    var language: String? = null
        private set
    var gameLanguage: String? = null
        private set
    var deviceModel: String? = null
        private set
    var osVersion: String? = null
        private set
    var osApiLevel: String? = null
        private set
    var isRooting: String? = null
        private set
    var advertisingId: String? = null
        private set
    var androidId: String? = null
        private set
    var mdn: String? = null
        private set
    var zone: String? = null
        private set
    var did: String? = null
        private set
    var deviceId: String? = null
        private set
    /**
     * Set by checkDeviceChanged and never cleared, so saveDeviceInfo takes a fresh snapshot only
     * if no check has run yet; otherwise it saves the latest snapshot.
     */
    private var isCheckDeviceChangedExecuted = false
    var curVersion: String? = null
        private set
    var emulator: String? = null
        private set

    /**
     * Null and empty are treated as equal, so a value that is missing on both sides, or missing on
     * one side and "" on the other, does not count as a change.
     */
    private fun isNotEquals(a: String?, b: String?): Boolean {
        val left = a ?: ""
        val right = b ?: ""
        return left != right
    }

    @Synchronized
    fun checkDeviceChanged(): Boolean {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged()")

        // Snapshot current values into the fields before comparing, so a later saveDeviceInfo
        // persists exactly what was compared here.
        country               = Android.getCountry()
        language              = Android.getLanguage()
        gameLanguage          = ConfigurationImpl.getHiveLanguage()
        deviceModel           = Android.getDeviceModel()
        osVersion             = Android.getOSVersion()
        // The API level and rooting flag are stored as strings so they can be compared with the
        // persisted string values.
        osApiLevel            = Android.getOSVersionCode().toString()
        isRooting             = Android.isRooting().toString()
        advertisingId         = Android.getAdvertisingId()
        androidId             = Android.getAndroidId()
        mdn                   = Android.getMobileDeviceNumber()
        emulator              = Android.isEmulator()
        zone                  = Configuration.zone.name
        // did comes from storage under DID, not from the device, and is compared with the copy
        // saved under DEVICECHECK_DID.
        did                   = Property.INSTANCE.getValue(AuthV4Keys.DID)
        curVersion = Android.getAppVersion()
        isCheckDeviceChangedExecuted = true

        val old_country               = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_COUNTRY)
        val old_language              = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_LANGUAGE)
        val old_game_language         = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_GAME_LANGUAGE)
        val old_device_model          = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_DEVICE_MODEL)
        val old_os_version            = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_OS_VERSION)
        val old_os_api_level          = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_OS_API_LEVEL)
        val old_isRooting             = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_IS_ROOTING)
        val old_advertisingId         = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ADVERTISING_ID)
        val old_androidId             = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ANDROID_ID)
        val old_mdn                   = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_MDN)
        val old_emulator              = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_EMULATOR)
        val old_zone                  = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ZONE)
        val old_did                   = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_DID)
        val old_appVersion            = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_APP_VERSION)

        var result = false

        // checkDownload(false) also refreshes curVersion. On a first run every stored value is
        // null, so any non-empty current value, such as a country of "KR", makes the result true.
        result = result or checkDownload(false)
        // Non-short-circuit or evaluates every comparison, but one difference is enough to return
        // true.
        result = result or isNotEquals(country, old_country)
        result = result or isNotEquals(language, old_language)
        result = result or isNotEquals(gameLanguage, old_game_language)
        result = result or isNotEquals(deviceModel, old_device_model)
        result = result or isNotEquals(osVersion, old_os_version)
        result = result or isNotEquals(osApiLevel, old_os_api_level)
        result = result or isNotEquals(isRooting, old_isRooting)
        result = result or isNotEquals(advertisingId, old_advertisingId)
        result = result or isNotEquals(androidId, old_androidId)
        result = result or isNotEquals(mdn, old_mdn)
        result = result or isNotEquals(emulator, old_emulator)
        result = result or isNotEquals(zone, old_zone)
        result = result or isNotEquals(did, old_did)
        result = result or isNotEquals(curVersion, old_appVersion)

        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged() : $result")
        return result
    }

    fun startSession() {
        AuthVerifier.startSession(true)
    }

    /**
     * Returns true when the stored version differs from the installed one, or when none is stored.
     * It reads but never writes the stored version; saveCheckDownloadResult records it.
     */
    fun checkDownload(isPrepare: Boolean): Boolean {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDownload(), isPrepare: $isPrepare")

        // isPrepare picks between two independent stored versions, so the prepare check and the
        // normal check each detect an update once.
        val old_appVersion    = Property.INSTANCE.getValue(if (isPrepare) AuthV4Keys.PREPARE_DOWNLOAD_CHECK_APP_VERSION else AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION)
        curVersion = Android.getAppVersion()

        var isUpdatedVersion = true
        // No stored version means the first run for this key; the result stays true.
        if (old_appVersion != null) {
            try {
                // Whitespace is ignored: stored "1.2.0 " and current "1.2.0" compare equal and
                // give false. If curVersion is null, a non-null stored value compares unequal and
                // gives true.
                isUpdatedVersion = old_appVersion.trim().toString() != curVersion?.trim()
            } catch (e: Exception) {
                e.printStackTrace()
                // On an exception the install is treated as not updated.
                isUpdatedVersion = false
            }
        } else {
            if (isPrepare) {
                // Only the prepare path with nothing stored sends this funnel event.
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.CREATE_ANALYTICS_ID)
            }
        }
        LoggerImpl.d(AuthV4.TAG, (if (isUpdatedVersion) { "[AuthV4Verifier][checkDownload] isUpdatedVersion true : updated app had been installed. " } else { "[AuthV4Verifier][checkDownload] isUpdatedVersion false : current version is " }) + "$curVersion")
        return isUpdatedVersion
    }

    @Synchronized
    fun saveCheckDownloadResult(isPrepare: Boolean): Boolean {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] saveCheckDownloadResult(), isPrepare: $isPrepare")

        // Stores curVersion as set by the last checkDownload or checkDeviceChanged call. If
        // neither has run, the value is null. Returns the result of writeProperties.
        Property.INSTANCE.setValue(if (isPrepare) AuthV4Keys.PREPARE_DOWNLOAD_CHECK_APP_VERSION else AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION, curVersion)
        return Property.INSTANCE.writeProperties()
    }

    @Synchronized
    fun saveDeviceInfo() {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] saveDeviceInfo()")

        // The writes run on a new thread, so they finish after this method returns and the caller
        // cannot tell whether they succeeded.
        Thread {
            // Ensures the fields hold real values rather than their initial nulls before they are
            // saved.
            if (!isCheckDeviceChangedExecuted) {
                checkDeviceChanged()
            }
            // 디바이스 정보
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_COUNTRY          , country         )
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_LANGUAGE         , language        )
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_GAME_LANGUAGE    , gameLanguage    )
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_DEVICE_MODEL     , deviceModel     )
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_OS_VERSION       , osVersion       )
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_OS_API_LEVEL     , osApiLevel      )
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_IS_ROOTING       , isRooting       )
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ADVERTISING_ID   , advertisingId   )
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ANDROID_ID       , androidId       )
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_MDN              , mdn             )
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_EMULATOR         , emulator        )
            // 허이브 정보
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_DID              , did             )
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ZONE             , zone            )
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_APP_VERSION      , curVersion)
            // All the setValue calls above take effect in storage only once this write runs.
            Property.INSTANCE.writeProperties()
        }.start()
    }

}
