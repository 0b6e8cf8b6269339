/*
 * Writes SDK log lines to Android logcat and passes each written line to registered listeners. The
 * level methods v, d, i, w and e depend on logEnable. coreLog and protocolLog use fixed tags and
 * depend on coreLogEnable. Every path ends in log, which also drops lines below the lowest level
 * of logFilter. The listener set is shared state, and each access to it synchronizes on the set.
 */
package com.prilerex.hivecore

import android.util.Log

/**
 * The core's log: the SDK's level calls, the core and protocol logs, a level filter and the listeners
 * that receive every line that is written.
 */
object Logger {
    private const val TAG = "HIVE"

    enum class LogType(val priority: Int) {
        Verbose(Log.VERBOSE),
        Debug(Log.DEBUG),
        Info(Log.INFO),
        Warning(Log.WARN),
        Error(Log.ERROR)
    }

    /**
     * The lowest level that is written.
     */
    enum class LogFilter(val lowest: LogType) {
        Verbose(LogType.Verbose),
        Debug(LogType.Debug),
        Info(LogType.Info),
        Warning(LogType.Warning),
        Error(LogType.Error)
    }

    interface OnLoggerListener {
        fun onLogEvent(type: LogType, tag: String, message: String)
    }

    var logEnable = false
    var coreLogEnable = false
    var remoteLogEnable = false
    var logFilter = LogFilter.Verbose

    private val listeners = mutableSetOf<OnLoggerListener>()

    /**
     * A null listener is ignored. Because the set keeps one entry per listener, adding the same
     * listener twice still delivers each line once.
     */
    fun addListener(listener: OnLoggerListener?) {
        synchronized(listeners) { listener?.let { listeners.add(it) } }
    }

    fun removeListener(listener: OnLoggerListener?) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    fun v(message: String) = v(TAG, message)
    fun v(tag: String, message: String) = log(LogType.Verbose, tag, message, logEnable)
    fun d(message: String) = d(TAG, message)
    fun d(tag: String, message: String) = log(LogType.Debug, tag, message, logEnable)
    fun i(message: String) = i(TAG, message)
    fun i(tag: String, message: String) = log(LogType.Info, tag, message, logEnable)
    fun w(message: String) = w(TAG, message)
    fun w(tag: String, message: String) = log(LogType.Warning, tag, message, logEnable)
    fun e(message: String) = e(TAG, message)
    fun e(tag: String, message: String) = log(LogType.Error, tag, message, logEnable)

    fun coreLog(message: String, type: LogType = LogType.Debug) = log(type, "HiveCore", message, coreLogEnable)

    fun protocolLog(message: String, type: LogType = LogType.Debug) = log(type, "HiveProtocol", message, coreLogEnable)

    private fun log(type: LogType, tag: String, message: String, enabled: Boolean) {
        // Enum comparison follows declaration order, with Verbose lowest. With logFilter at Info,
        // a Debug line (ordinal 1) is below Info (ordinal 2) and is dropped, while Warning and
        // Error lines pass.
        if (!enabled || type < logFilter.lowest) return
        Log.println(type.priority, tag, message)
        // The set is copied under the lock and the listeners run outside it, so a listener may add
        // or remove listeners during its callback.
        synchronized(listeners) { listeners.toList() }.forEach { it.onLogEvent(type, tag, message) }
    }
}
