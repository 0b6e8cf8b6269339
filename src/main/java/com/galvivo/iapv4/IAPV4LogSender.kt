/*
 * Holds a FIFO queue of log requests and stores the serialized queue in a property entry after
 * every change, reloading it once when the object is first initialized. offer persists a new entry
 * and then starts the worker, which drains the queue through peek and poll and hands failed
 * entries back through the list overload. All queue access happens under the queue's monitor.
 */
package com.galvivo.iapv4

import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import java.util.LinkedList
import org.json.JSONObject

object IAPV4LogSender {

    /**
     * writeFile takes this lock again inside callers that already hold it, which works because
     * monitors are reentrant.
     */
    private val taskQueue= LinkedList<IAPV4LogRequestData>()
    private val worker = IAPV4LogWorker()
    private val property = Property("hiveiapv4log.dat")

    init {
        LoggerImpl.d("[IAPV4LogSender] create IAPV4LogSender")
        property.isPrefixFileName = false
        readFile()
    }

    private fun readFile() {
        LoggerImpl.d("[IAPV4LogSender] readFile")

        val logDataString = property.getValue("iapv4.purchase_log_data")
        if (logDataString.isNullOrBlank()) {
            return
        } else {
            try {
                val logDataObject = Android.deserialize(logDataString)
                // A stored value that is not a LinkedList is ignored, which leaves the queue
                // empty.
                val logData = if (logDataObject is LinkedList<*>) logDataObject as LinkedList<IAPV4LogRequestData> else null
                if (logData != null) {
                    synchronized(taskQueue) {
                        taskQueue.clear()
                        for (item in logData) {
                            taskQueue.add(item as IAPV4LogRequestData)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun writeFile() {
        LoggerImpl.d("[IAPV4LogSender] writeFile")
        synchronized(taskQueue) {
            val logDataString = Android.serialize(taskQueue)
            // A null or blank serialization skips the write and leaves the stored value unchanged.
            if (!logDataString.isNullOrBlank()) {
                property.setValue("iapv4.purchase_log_data", logDataString)
                property.writeProperties()
            }
        }
    }

    fun doWork() {
        worker.work()
    }

    fun offer(url: String, originalJson: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue? = null): Boolean {
        LoggerImpl.d("[IAPV4LogSender] offerTaskQueue url : $url")
        if (url.isBlank()) {
            LoggerImpl.w("[IAPV4LogSender] offerTaskQueue url is empty")
            return false
        } else if (originalJson.isBlank()) {
            LoggerImpl.w("[IAPV4LogSender] offerTaskQueue originalJson is empty")
            return false
        } else {
            synchronized (taskQueue) {
                try {
                    // Parsed only to reject invalid JSON, which returns false with nothing queued;
                    // the raw string is what gets queued.
                    val originalJsonObject = JSONObject(originalJson)
                    LoggerImpl.dL("[IAPV4LogSender] offerTaskQueue originalJson : \n${originalJsonObject.toString(4)}")
                    LoggerImpl.dR("[IAPV4LogSender] offerTaskQueue originalJson : \n")
                    taskQueue.offer(IAPV4LogRequestData(url, originalJson, analyticsRevenue))
                    writeFile()
                } catch (e: Exception) {
                    return false
                }
            }
            // Runs outside the lock; work returns at once if the worker is already busy.
            doWork()
            return true
        }
    }

    /**
     * Appends at the tail and does not start the worker, so these entries wait for the next doWork
     * call.
     */
    internal fun offer(list: ArrayList<IAPV4LogRequestData>) {
        LoggerImpl.d("[IAPV4LogSender] offer list")
        synchronized(taskQueue) {
            for (item in list) {
                taskQueue.offer(item)
            }
            writeFile()
        }
    }

    internal fun peek(): IAPV4LogRequestData? {
        LoggerImpl.d("[IAPV4LogSender] peekTaskQueue")
        synchronized(taskQueue) {
            return taskQueue.peek()
        }
    }

    /**
     * The stored copy is rewritten at once, so it no longer holds the returned entry.
     */
    internal fun poll(): IAPV4LogRequestData? {
        LoggerImpl.d("[IAPV4LogSender] pollTaskQueue")
        synchronized(taskQueue) {
            val result = taskQueue.poll()
            writeFile()
            return result
        }
    }

    fun reset() {
        LoggerImpl.d("[IAPV4LogSender] reset")
        synchronized(taskQueue) {
            taskQueue.clear()
            property.deletePropertyFile()
        }
    }
}
