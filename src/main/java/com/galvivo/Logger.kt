/*
 * Each level-named entry point (apiCalledLog as Trace, then v, d, i, w, e) ends in the private log
 * helper, which hands the level, tag and message to LoggerImpl.logBase with the Both output target
 * and false as the last argument. The single-argument overloads only forward a null tag. No state
 * is held here: the log filter is read from and written to LoggerImpl, and the enabled flag comes
 * from the hivecore Logger.
 */
package com.galvivo

import com.prilerex.hivecore.Logger.LogFilter
import com.galvivo.analytics.logger.LoggerImpl

object Logger {
    fun apiCalledLog(message: String) {
        apiCalledLog(null, message)
    }

    fun apiCalledLog(tag: String?, message: String) {
        log(HiveLogType.Trace, tag, message)
    }

    fun d(message: String) {
        d(null, message)
    }

    fun d(tag: String? = null, message: String) {
        log(HiveLogType.Debug, tag, message)
    }

    fun e(message: String) {
        e(null, message)
    }

    fun e(tag: String? = null, message: String) {
        log(HiveLogType.Error, tag, message)
    }

    val logFilter: LogFilter?
        get() = LoggerImpl.getLogFilter()

    fun i(message: String) {
        i(null, message)
    }

    fun i(tag: String? = null, message: String) {
        log(HiveLogType.Info, tag, message)
    }

    val isActivateLogging: Boolean
        get() = com.prilerex.hivecore.Logger.logEnable

    fun setLogFilter(value: LogFilter) {
        LoggerImpl.setLogFilter(value)
    }

    fun v(message: String) {
        v(null, message)
    }

    fun v(tag: String? = null, message: String) {
        log(HiveLogType.Verbose, tag, message)
    }

    fun w(message: String) {
        w(null, message)
    }

    fun w(tag: String? = null, message: String) {
        log(HiveLogType.Warning, tag, message)
    }

    /**
     * The Verbose default is never used, because every caller in this object passes an explicit
     * level.
     */
    private fun log(type: HiveLogType = HiveLogType.Verbose, tag: String?, message: String) {
        LoggerImpl.logBase(
            type,
            tag,
            message,
            LoggerImpl.HiveLogOutputTargetType.Both,
            false
        )
    }

    enum class HiveLogType(val value: String) {
        Trace("T"),
        Verbose("V"),
        Debug("D"),
        Info("I"),
        Warning("W"),
        Error("E");

        companion object {
            /**
             * Converts a one-letter code back to its level; any other string, such as "X" or an
             * empty one, gives Verbose instead of throwing.
             */
            fun toEnum(value: String): HiveLogType {
                return when (value) {
                    "T" -> Trace
                    "V" -> Verbose
                    "D" -> Debug
                    "I" -> Info
                    "W" -> Warning
                    "E" -> Error
                    else -> Verbose
                }
            }
        }
    }
}
