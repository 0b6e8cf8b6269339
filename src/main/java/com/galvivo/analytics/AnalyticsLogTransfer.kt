/*
 * Stamps analytics and debug log records with time, identity and server fields, then queues them
 * on one of two AnalyticsLogSender instances, each with its own persister and limits. Regular
 * analytics records are checked against the queue limit and go through pushBackLogs. Hive and
 * debug records skip that check and go through pushFrontLogs. Loading, saving and counting
 * persisted logs touch only the analytics sender, while the ready flag is always set on both
 * senders together.
 */
package com.galvivo.analytics

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.HiveTime
import com.prilerex.hivecore.put
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

internal object AnalyticsLogTransfer {
    /**
     * Fixed limits for the debug sender, unlike the analytics sender, whose limits come from
     * AnalyticsImpl when this object is initialised.
     */
    private const val DEBUG_DEFAULT_TIMER_SECONDS = 1F
    private const val DEBUG_MAX_SEND_LOG_COUNT = 1000
    private const val DEBUG_MAX_SAVE_COUNT = 10000

    internal val analyticsSender = AnalyticsLogSender(
        serviceUrl = "/hive_analytics/",
        maxSendLogCount = AnalyticsImpl.analyticsSendLimit,
        maxLogPersisterCount = AnalyticsImpl.analyticsQueueLimit,
        defaultTimerSeconds = AnalyticsImpl.analyticsSendCycleSeconds,
        isAnalyticsHive = false
    )

    internal val debugLogSender = AnalyticsLogSender(
        serviceUrl = "/hive_log/",
        maxSendLogCount = DEBUG_MAX_SEND_LOG_COUNT,
        maxLogPersisterCount = DEBUG_MAX_SAVE_COUNT,
        defaultTimerSeconds = DEBUG_DEFAULT_TIMER_SECONDS,
        isAnalyticsHive = true
    )

    fun initialize() {}

    fun loadSavedLog() {
        analyticsSender.logPersister.loadLogFile(true)
    }

    /**
     * Writes the file only when records are pending, so an empty queue leaves any saved file as it
     * is.
     */
    fun saveAndClearLog() {
        analyticsSender.logPersister.also {
            if (it.logCount > 0) it.saveLogFile(true)
        }
    }

    fun remainLogCount() = analyticsSender.logPersister.logCount

    fun setSenderReadyState(readyFlag: Boolean) {
        analyticsSender.setIsReadyToSending(readyFlag)
        debugLogSender.setIsReadyToSending(readyFlag)
    }

    fun sendAnalyticsLog(logData: Map<String, *>) = sendAnalyticsLog(Android.mapToJSON(logData) as JSONObject)

    /**
     * Uses the analytics persister but takes the hive-log path, so the queue limit check in
     * sendAnalyticsLog(JSONObject) does not apply.
     */
    fun sendAnalyticsHiveLog(jsonLogData: JSONObject) =
        sendAnalyticsLog(jsonLogData, true, analyticsSender.logPersister)

    fun sendAnalyticsLog(jsonLogData: JSONObject): Boolean {
        analyticsSender.also {
            // Counts records in flight plus records stored. With a limit of 100, 40 sending and 60
            // stored, 100 < 100 fails and the record is dropped with false.
            return if ((it.currentSendingCount + it.logPersister.logCount) < AnalyticsImpl.analyticsQueueLimit) {
                sendAnalyticsLog(jsonLogData, false, analyticsSender.logPersister)
            } else false
        }
    }

    fun sendDebugLog(jsonLogData: JSONObject) =
        sendAnalyticsLog(jsonLogData, true, debugLogSender.logPersister)

    /**
     * Mutates the caller's JSONObject in place: the body fields are added before it is queued.
     */
    fun sendAnalyticsLog(
        jsonLogData: JSONObject,
        isHiveLog: Boolean,
        logPersister: AnalyticsLogPersisterV2
    ) = logPersister.run {
        addLogBody(jsonLogData)
        if (isHiveLog) pushFrontLogs(jsonLogData) else pushBackLogs(jsonLogData)
    }

    private fun addLogBody(loggingData: JSONObject) {
        try {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            // Only the instant is taken; the GMT zone does not carry into the format, which uses
            // the default zone.
            val deviceTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
            val hiveTime = if(HiveTime.isSetBaseTime) HiveTime.getHiveTime() else deviceTime

            val dateTime = format.format(hiveTime)
            loggingData.put(HiveKeys.KEY_dateTime, dateTime)

            val deviceDateTime = format.format(deviceTime)
            loggingData.put(HiveKeys.KEY_device_dateTime, deviceDateTime)

            // "Z" yields a form such as "+0900", which the next lines split into "GMT+09:00". This
            // assumes the five-character sign-hours-minutes shape.
            val orgTimeZone = SimpleDateFormat("Z",Locale.US).format(hiveTime)
            val temp1 = orgTimeZone.substring(0, 3)
            val temp2 = orgTimeZone.substring(3, 5)
            val timezone = "GMT$temp1:$temp2"
            loggingData.put(HiveKeys.KEY_timezone, timezone)

            loggingData.put(HiveKeys.KEY_is_hive_time, HiveTime.isSetBaseTime)

            // 32 hex characters, unique per record.
            val guid: String = UUID.randomUUID().toString().replace("-","")
            loggingData.put(HiveKeys.KEY_guid.value, guid)

            HiveLifecycle.account.apply {
                val vid = vid ?: ""
                val uid = uid ?: ""
                // did falls back to the "auth.did" property, then to "authv4.did", and stays empty
                // if all three are blank.
                var did = did ?: ""
                if(did.isBlank()) {
                    did = Property.INSTANCE.getValue("auth.did") ?: ""
                }
                if(did.isBlank()){
                    did = Property.INSTANCE.getValue("authv4.did") ?: ""
                }

                loggingData.apply {
                    put(HiveKeys.KEY_vid, vid)
                    put(HiveKeys.KEY_vid_type, vidType)
                    put(HiveKeys.KEY_uid, uid)
                    put(HiveKeys.KEY_did, did)
                }
            }

            // An existing category is kept; "test" is only a default.
            if(!loggingData.has("category")){
                loggingData.put(HiveKeys.KEY_category, "test")
            }

            loggingData.put(HiveKeys.KEY_server_id, Configuration.serverId)
        }
        catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
