/*
 * Routes analytics calls in one of two directions: to AnalyticsProviderAdapter for third-party
 * providers, and to AnalyticsLogTransfer for JSON Hive logs that are queued and saved across
 * pauses. The initialize method prepares the transfer first, then starts providers unless the
 * under-13 age gate is set, and last decides between Install, Update and Open by comparing the
 * stored app version with the current one. Funnel logs are sent at most once per code for the life
 * of this object, tracked in usedFunnelStrings. The onResume and onPause methods pair up: pause
 * saves and clears pending logs, and resume loads them back.
 */
package com.galvivo.analytics

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.galvivo.HiveActivity
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import java.io.Serializable
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

object AnalyticsImpl {

    /**
     * Step codes for the user entry funnel. Each value is turned into a string and then parsed
     * back to an Int as the section id in sendUserEntryFunnelsLogs.
     */
    enum class FunnelsTrack(val value: Int) {
        CREATE_ANALYTICS_ID(400), // Create ID, First Launch
        PERMISSION_POPUP(410), // permission popup
        NOTICE_POPUP(420), // notice popup
        AGREEMENT_POPUP(430), // agreement popup
        SELECT_SERVER(500), // Server selection popup
        SERVER_MAINTENANCE_POPUP(600), // Server maintenance popup
        ADDITIONAL_DOWNLOAD(700), // Additional Download
        ADDITIONAL_DOWNLOAD_COMPLETE(800), // Additional download complete
        LOGIN(900), // Login
        PROMOTION_BANNER(1000) // Promotion banner
    }

    var analyticsSendLimit : Int = 5
    var analyticsQueueLimit : Int = 50
    var analyticsSendCycleSeconds : Float = 1.0f

    enum class AnalyticsDefineEvent(val value: String) {
        OPEN("Open"),
        LOGIN("Login"),
        INSTALL("Install"),
        UPDATE("Update"),
        PURCHASE("Purchase"),
        TUTORIAL_COMPLETE("TutorialComplete"),
    }

    /**
     * Purchase details passed as-is to providers through sendRevenueEvent; the price getters below
     * turn its fields into a number.
     */
    data class AnalyticsRevenue(
        var pid: String? = null,
        var title: String? = null,
        var description: String? = null,

        var currency: String? = null,
        var amountMicros: Long = 0, // priceDouble = (Double)amountMicros / 1_000_000.0

        var formattedString: String? = null, // helper: price.replace(/[^0-9.]/g,'')
        var price: String? = null,
        var itemCount : Int = 1, // if use number of items
        var refId: String? = null
    ) : Serializable {
        companion object {
            /**
             * Fixed serial version, so serialized instances stay readable for as long as this
             * number is kept.
             */
            private const val serialVersionUID: Long = 4325983
        }

        /**
         * Checks sources in a set order: price first, then amountMicros, then formattedString.
         * Price is parsed with the default-locale NumberFormat, and if that throws, every
         * character except digits and dots is stripped. For example, with a US locale "$12.99"
         * fails to parse because of the leading "$", and stripping gives 12.99. If stripping
         * leaves "" or more than one dot, toFloat throws and the exception propagates.
         */
        fun getPriceFloat() : Float {
            val priceText = price
            if (priceText != null) {
                var priceValue = 0f
                try {
                    priceValue = NumberFormat.getInstance().parse(priceText).toFloat()
                } catch (e: Exception) {
                    priceValue = priceText.replace(Regex("[^0-9.]"), "").toFloat()
                }
                return priceValue
            }

            return when {
                // Micros to units: 2_990_000 becomes 2.99. A zero micros value falls through to
                // formattedString.
                amountMicros != 0L -> amountMicros.toFloat() / 1000000.0f
                formattedString == null -> 0.0f
                else -> formattedString!!.replace(Regex("[^0-9.]"), "").toFloat()
            }
        }
        /**
         * Same order and fallbacks as getPriceFloat, with Double precision.
         */
        fun getPriceDouble() : Double {
            val priceText = price
            if (priceText != null) {
                var priceValue = 0.0
                try {
                    priceValue = NumberFormat.getInstance().parse(priceText).toDouble()
                } catch (e: Exception) {
                    priceValue = priceText.replace(Regex("[^0-9.]"), "").toDouble()
                }
                return priceValue
            }

            return when {
                amountMicros != 0L -> amountMicros.toDouble() / 1000000.0
                formattedString == null -> 0.0
                else -> formattedString!!.replace(Regex("[^0-9.]"), "").toDouble()
            }
        }

        /**
         * Java serialization calls this when the stream carries no data for this class, so the
         * fields are reset to their defaults.
         */
        @Suppress("unused")
        private fun readObjectNoData() {
            amountMicros = 0
            itemCount = 1
        }
    }
    /**
     * Funnel codes already sent. The set lives only in memory, so it empties with the process.
     */
    private val usedFunnelStrings = HashSet<String>()

    /**
     * Sends Install or Update only when the version stored by an earlier run differs from the
     * current one; Open is sent on every call.
     */
    private fun sendInstallOrUpdate() {
        var send = AnalyticsDefineEvent.OPEN
        val property = Property(AnalyticsImpl::class.java.simpleName)
        val storedVersion = property.getValue(
            HiveKeys.KEY_appVer.value,
            ""
        )
        // No stored version means no earlier run ever recorded one, so this launch counts as an
        // install.
        if (storedVersion.isEmpty()) {
            send = AnalyticsDefineEvent.INSTALL
        } else {
            if (storedVersion != Android.getAppVersion()) {
                send = AnalyticsDefineEvent.UPDATE
            }
        }

        // The version is stored only after an Install or Update, so a later launch with the same
        // version sends just Open.
        if (send != AnalyticsDefineEvent.OPEN) {
            sendEvent(send.value)

            // Timestamp of the send in GMT with milliseconds, stored next to the event type.
            val date = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
            val dataFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            dataFormat.timeZone = TimeZone.getTimeZone("GMT")
            val gmtTime = dataFormat.format(date)

            property.setValue(HiveKeys.KEY_appVer.value, Android.getAppVersion() ?: "")
            property.setValue(HiveKeys.KEY_recentlySentType.value, send.value)
            property.setValue(HiveKeys.KEY_sentTime.value, gmtTime)
            property.writeProperties()
        }

        // The referrer is passed on before Open, so a first launch sends Install, then the
        // referrer, then Open.
        AnalyticsReferrerSender.sendToThirdParty(HiveCoreInitProvider.initContext)
        sendEvent(AnalyticsDefineEvent.OPEN.value)
    }

    /**
     * Every event goes to the providers; only Install and Update also produce a hive_first_open
     * log.
     */
    fun sendEvent(eventName: String) {
        AnalyticsProviderAdapter.sendEvents(eventName)

        if(AnalyticsDefineEvent.INSTALL.value == eventName || AnalyticsDefineEvent.UPDATE.value == eventName) {
            // The else branch cannot be reached, because the enclosing condition allows only these
            // two names.
            val installType = when(eventName){
                AnalyticsDefineEvent.INSTALL.value -> "install"
                AnalyticsDefineEvent.UPDATE.value -> "update"
                else -> {""}
            }

            val jsonObject = JSONObject()
            try {
                jsonObject.put(HiveKeys.KEY_category.value, "hive_first_open")
                jsonObject.put(HiveKeys.KEY_referrer.value, AnalyticsReferrerSender.referrer)
                jsonObject.put(HiveKeys.KEY_adid.value, Android.getAdvertisingId())
                jsonObject.put(HiveKeys.KEY_installType.value, installType)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            sendAnalyticsHiveLog(jsonObject)
        }

    }

    fun sendRevenueEvent(analyticsRevenue: AnalyticsRevenue) {
        sendRevenueEvent(AnalyticsDefineEvent.PURCHASE.value, analyticsRevenue)
    }
    /**
     * Forwards to the providers only; no Hive log is written for revenue.
     */
    fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsRevenue) {
        AnalyticsProviderAdapter.sendRevenueEvents(eventName, analyticsRevenue)

    }

    fun onResume(activity: Activity) {
        AnalyticsProviderAdapter.onResumed()

        // Restores the logs that onPause saved, after the providers have been told about the
        // resume.
        AnalyticsLogTransfer.loadSavedLog()
    }

    fun onPause(activity: Activity) {
        AnalyticsProviderAdapter.onPaused()
        // Saves pending logs and empties the queue, so they survive while the activity is in the
        // background.
        AnalyticsLogTransfer.saveAndClearLog()
    }

    fun setCustomUserId(vid: String?) {
        AnalyticsProviderAdapter.setCustomUserId(vid)

    }

    fun onReferrerReceive(context: Context, intent: Intent) {
        AnalyticsProviderAdapter.onReferrerReceives(context, intent)
    }

    fun sendUserEntryFunnelsLogs(funnelTrack: FunnelsTrack) {
        sendUserEntryFunnelsLogs(funnelTrack.value.toString(), null)
    }
    /**
     * Returns quietly if the code is blank or was already sent. A non-numeric code such as "abc"
     * throws NumberFormatException, which is caught, so the code is never marked and can be tried
     * again. "500" is sent as section id 500.
     */
    fun sendUserEntryFunnelsLogs(funnelTrack: String, optionTag: String?) {
        if (funnelTrack.isBlank()) {
            return
        }
        if (usedFunnelStrings.contains(funnelTrack)) {
            return
        }

        try {
            val jsonObject = JSONObject()
            jsonObject.put(HiveKeys.KEY_category.value, "hive_user_entry_log")
            jsonObject.put(HiveKeys.KEY_sectionId.value, funnelTrack.toInt())

            // The optional tag is added under tag3 only when it has non-blank text.
            if (optionTag != null && !optionTag.isBlank()) {
                jsonObject.put(HiveKeys.KEY_tag3.value, optionTag)
            }

            sendAnalyticsHiveLog(jsonObject)
            // The code is marked as used once sendAnalyticsHiveLog returns, whatever Boolean it
            // gives back.
            usedFunnelStrings.add(funnelTrack)
        } catch (e: JSONException) {
            if (Logger.logEnable) {
                e.printStackTrace()
            }
        } catch (e: NumberFormatException) {
            if (Logger.logEnable) {
                e.printStackTrace()
            }
        }
    }

    fun initialize(did: String?, analyticsId: String?) {
        // The transfer must exist before sendInstallOrUpdate below queues its first log.
        AnalyticsLogTransfer.initialize()

        // Providers are not initialized while the under-13 age gate is set.
        if (!Configuration.ageGateU13) {
            AnalyticsProviderAdapter.initializeProviders(did, analyticsId)
        }

        // Runs even when the age gate skipped the providers, so the Hive first-open and Open logs
        // are still produced.
        sendInstallOrUpdate()
    }

    fun setAgeGateU13() {
        AnalyticsProviderAdapter.setAgeGateUnder13()
    }

    fun setEnableProvider(name : String, isEnable : Boolean){
        AnalyticsProviderAdapter.setEnableProvider(name, isEnable)
    }
    fun setTransferReadyState(readyFlag : Boolean) {
        AnalyticsLogTransfer.setSenderReadyState(readyFlag)
    }

    /**
     * Returns the Boolean from AnalyticsLogTransfer unchanged; the wrapper methods in this object
     * ignore it.
     */
    fun sendAnalyticsHiveLog(logData: JSONObject): Boolean {
        return AnalyticsLogTransfer.sendAnalyticsHiveLog(logData)
    }
    fun sendAnalyticsLog(logData: JSONObject): Boolean {
        return AnalyticsLogTransfer.sendAnalyticsLog(logData)
    }
    fun sendAnalyticsLog(logData: Map<String, *>): Boolean {
        return AnalyticsLogTransfer.sendAnalyticsLog(logData)
    }

    fun remainAnalyticsLogCount(): Int {
        return AnalyticsLogTransfer.remainLogCount()
    }

    fun sendReviewClick(buttonType: String) {

        // Sends "1" for portrait and "2" for any other orientation, read from the most recent
        // HiveActivity.
        val orient = if(HiveActivity.recentActivity.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) "1" else "2"
        val jsonObject = JSONObject()
        try {
            jsonObject.put(HiveKeys.KEY_category.value, "hive_review_click")
            // Lowercasing with Locale.US keeps results such as "OK" to "ok" the same on every
            // device locale.
            jsonObject.put(HiveKeys.KEY_buttontype.value, buttonType.lowercase(Locale.US))
            jsonObject.put("orient", orient)

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        sendAnalyticsHiveLog(jsonObject)
    }

    fun activateConCurrentUserLog() {

        // The concurrent-user sender starts only when the account has a non-empty vid or uid.
        // Deactivation stops it with no such check.
        if (!HiveLifecycle.account.vid.isNullOrEmpty() || !HiveLifecycle.account.uid.isNullOrEmpty()) {
            AnalyticsCCUSender.onStart()
        }
    }
    fun deactivateConcurrentUserLog() {
        AnalyticsCCUSender.onStop()
    }

    /**
     * Both values are put into the log as given; nothing here converts units or checks ranges.
     */
    fun sendSessionTimespan(startSec: Long, lengthSec: Long) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(HiveKeys.KEY_category.value, "hive_session_timespan")
            jsonObject.put(HiveKeys.KEY_session_start.value, startSec)
            jsonObject.put(HiveKeys.KEY_session_length.value, lengthSec)

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        sendAnalyticsHiveLog(jsonObject)
    }

    fun sendClientEmulatorBaseDataLog(emulator : String, baseData : String) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(HiveKeys.KEY_category.value, "hive_client_emulator_base_data_log")
            jsonObject.put(HiveKeys.KEY_emulator.value, emulator)
            jsonObject.put(HiveKeys.KEY_baseData.value, baseData)

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        sendAnalyticsHiveLog(jsonObject)
    }

    /**
     * The log carries only its category, with no other fields.
     */
    fun sendLoginServerSelectLog() {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(HiveKeys.KEY_category.value, "hive_login_server_select_log")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        sendAnalyticsHiveLog(jsonObject)
    }
}
