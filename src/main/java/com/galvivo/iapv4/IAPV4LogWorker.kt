/*
 * Drains the sender's queue on a background thread, posting each entry's JSON to its URL. work
 * starts a loop only when isIdle is true, and it clears that flag. finishIfEmpty runs under the
 * same monitor and sets the flag back only after it sees the queue empty.
 */
package com.galvivo.iapv4

import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONObject

class IAPV4LogWorker {

    private val hashCode: Int = this.hashCode()
    private var isIdle = true

    @Synchronized
    fun work() {
        if (!isIdle) {
            LoggerImpl.d("[IAPV4LogWorker]($hashCode) is working")
            return
        }
        LoggerImpl.d("[IAPV4LogWorker]($hashCode) work!")
        isIdle = false

        Thread {
            val tempLogRequestDatas = ArrayList<IAPV4LogRequestData>()
            // Both checks share the monitor with work, so an entry offered while the loop winds
            // down is either seen here or starts a new loop.
            while (IAPV4LogSender.peek() != null || !finishIfEmpty()) {
                val tempLogRequestData = IAPV4LogSender.poll() ?: continue
                val request = Request(tempLogRequestData.url, tempLogRequestData.originalJson.toByteArray())
                val response = Network.sync(request)
                try {
                    val byteArray = response.content ?: throw Exception("")
                    val responseString = String(byteArray)
                    val responseJson = JSONObject(responseString)
                    val result = responseJson.getInt("result")
                    if (!IAPV4Network.sendAnalyticsRevenue(result, tempLogRequestData.analyticsRevenue)) {
                        // An entry is kept for retry when the reply has no content, is not JSON
                        // with an int result, or sendAnalyticsRevenue returns false for it.
                        tempLogRequestDatas.add(tempLogRequestData)
                    }
                } catch (playNetworkException: Exception) {
                    tempLogRequestDatas.add(tempLogRequestData)
                }
            }
            if (!tempLogRequestDatas.isEmpty()) {
                IAPV4LogSender.offer(tempLogRequestDatas)
            }
        }.start()
    }

    @Synchronized
    private fun finishIfEmpty(): Boolean {
        if (IAPV4LogSender.peek() != null) return false
        isIdle = true
        return true
    }
}
