/*
 * Runs a daemon single-thread scheduler that does nothing until setIsReadyToSending(true). It then
 * pops up to maxSendLogCount logs from the persister queue and posts them as one JSON array to the
 * analytics log address plus serviceUrl. currentSendingCount holds the size of that batch during
 * the send and returns to 0 afterwards.
 */
package com.galvivo.analytics

import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONArray
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Sends the queued logs to the analytics server every defaultTimerSeconds, at most
 * maxSendLogCount per request, once it is ready. Logs of a failed request go back to the front of
 * the queue.
 */
internal class AnalyticsLogSender(
    private val serviceUrl: String,
    private val maxSendLogCount: Int,
    maxLogPersisterCount: Int,
    defaultTimerSeconds: Float,
    private val isAnalyticsHive: Boolean,
) {
    /**
     * The file name is serviceUrl with surrounding slashes trimmed, so "/a/b/" gives "a/b.dat".
     * Any inner slash stays a path separator, and saveLogFile creates the parent directories.
     */
    val logPersister = AnalyticsLogPersisterV2(maxLogPersisterCount, serviceUrl.trim('/') + ".dat")

    @Volatile
    var currentSendingCount = 0
        private set

    @Volatile
    private var isReadyToSending = false

    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "AnalyticsLogSender$serviceUrl").apply { isDaemon = true } }

    init {
        // Seconds become milliseconds with a 100 ms floor: 0.5 gives 500, while 0.05 gives 50,
        // which is raised to 100. The same value is the first delay and the gap between the end of
        // one run and the start of the next.
        val periodMillis = (defaultTimerSeconds * 1000).toLong().coerceAtLeast(100L)
        timer.scheduleWithFixedDelay({ sendLogs() }, periodMillis, periodMillis, TimeUnit.MILLISECONDS)
    }

    fun setIsReadyToSending(readyFlag: Boolean) {
        isReadyToSending = readyFlag
    }

    private fun sendLogs() {
        if (!isReadyToSending) return
        // Popped before sending, so logs queued during a slow request wait for the next run.
        val logs = logPersister.popFrontLogs(maxSendLogCount)
        if (logs.isEmpty()) return
        currentSendingCount = logs.size
        try {
            val request = Request(url = UrlManager.Analytics.analyticsLog + serviceUrl, body = JSONArray(logs).toString().toByteArray())
            request.contentType = Request.ContentType.JSON
            val response = Network.sync(request)
            if (!response.isSuccess()) {
                LoggerImpl.w("[AnalyticsLogSender] ${if (isAnalyticsHive) "hive" else "analytics"} logs not sent : ${response.result}")
                // A failed batch goes back in front in its original order, pushing out the newest
                // logs when the queue is full.
                logPersister.pushFrontLogs(logs)
            }
        } catch (e: Exception) {
            LoggerImpl.w("[AnalyticsLogSender] send exception : $e")
            logPersister.pushFrontLogs(logs)
        } finally {
            currentSendingCount = 0
        }
    }
}
