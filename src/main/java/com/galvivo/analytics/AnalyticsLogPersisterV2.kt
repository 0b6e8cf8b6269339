package com.galvivo.analytics

import com.prilerex.hivecore.FileStorage
import com.prilerex.hivecore.HiveCoreInitProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The queue of logs waiting to be sent, at most maxLogCount of them, with a file to keep them
 * while the app is in the background.
 */
internal class AnalyticsLogPersisterV2(private val maxLogCount: Int, fileName: String) {
    private val logs = ArrayDeque<JSONObject>()
    private val logFile: File by lazy { File(File(HiveCoreInitProvider.initContext.filesDir, "hive"), fileName) }

    val logCount: Int get() = synchronized(this) { logs.size }

    /** Returns false, keeping the queue as it is, when the queue is full. */
    fun pushBackLogs(log: JSONObject): Boolean = synchronized(this) {
        if (logs.size >= maxLogCount) return false
        logs.addLast(log)
        true
    }

    /** Puts the log first; when the queue is full the last log makes room for it. */
    fun pushFrontLogs(log: JSONObject): Boolean = synchronized(this) {
        if (logs.size >= maxLogCount) logs.removeLastOrNull()
        logs.addFirst(log)
        true
    }

    /** Puts logs that could not be sent back in front, in their order. */
    fun pushFrontLogs(list: List<JSONObject>) = synchronized(this) {
        list.asReversed().forEach { pushFrontLogs(it) }
    }

    /** Takes up to count logs from the front. */
    fun popFrontLogs(count: Int): List<JSONObject> = synchronized(this) {
        val taken = mutableListOf<JSONObject>()
        while (taken.size < count && logs.isNotEmpty()) taken.add(logs.removeFirst())
        taken
    }

    /** Writes the queue to the file, replacing it; clearQueue then empties the queue. */
    fun saveLogFile(clearQueue: Boolean): Boolean = synchronized(this) {
        logFile.parentFile?.mkdirs()
        val saved = FileStorage.write(logFile, JSONArray(logs.toList()).toString().toByteArray())
        if (saved && clearQueue) logs.clear()
        saved
    }

    /** Adds the saved logs behind the queued ones; deleteFile then removes the file. */
    fun loadLogFile(deleteFile: Boolean): Boolean = synchronized(this) {
        if (!FileStorage.isExistFile(logFile)) return false
        val saved = try {
            JSONArray(String(FileStorage.read(logFile) ?: return false))
        } catch (e: Exception) {
            JSONArray()
        }
        for (i in 0 until saved.length()) {
            saved.optJSONObject(i)?.let { pushBackLogs(it) }
        }
        if (deleteFile) FileStorage.delete(logFile)
        true
    }
}
