/*
 * Routes log calls to a local logger and to a remote logger. Every level helper (d, e, i, v, w and
 * their L and R forms) ends in logBase. logBase defaults the tag, appends the caller's stack
 * frame, and sends the text to Logger, to RemoteLoggerV2, or to both, as the target type says.
 * Trace entries go out locally as Info with a "T/" tag prefix, and setLoggerListener maps that
 * prefix back to Trace for listeners. The API helpers take the calling method's name from the
 * current stack trace.
 */
package com.galvivo.analytics.logger

import com.prilerex.hivecore.Logger
import com.galvivo.Logger.HiveLogType

@PublishedApi
internal object LoggerImpl {
    @JvmStatic
    @PublishedApi
    internal fun getCallMethodName(deep: Int): String {
        // Index 0 is this method, 1 its caller and 2 the caller's caller, so deep counts frames
        // upward from here.
        val el = Throwable().fillInStackTrace().stackTrace
        // With deep 2 at least three frames are needed; a shorter trace gives a placeholder
        // instead of an index error.
        if (el.size < deep + 1) return "unknown.unknown()"
        val c = el[deep].className
        // Drops the package part: "com.a.Foo" with method "bar" gives "Foo.bar()". A name with no
        // dot keeps its full text, because lastIndexOf returns -1 and substring(0) is the whole
        // string.
        return "${c.substring(c.lastIndexOf('.') + 1)}." +
                "${el[deep].methodName}()"
    }

    @PublishedApi
    internal fun apiCallbackLog(tag: String?, apiName: String, result: String) {
        // Unlike the other two API helpers, the API name comes from the caller here, since a
        // callback frame need not be the API method.
        val log = String.format("\n[API_CB] === %s ===\n%s\n\n", apiName, result)
        logBase(
            HiveLogType.Trace,
            tag,
            log,
            HiveLogOutputTargetType.Both,
            true
        )
    }

    @PublishedApi
    internal fun apiCalledLog(tag: String?, params: String?): String {
        // Depth 2 skips getCallMethodName and this method, so this names the API method that
        // called in. The name is returned so the caller can pass it to apiCallbackLog later.
        val apiName = getCallMethodName(2)
        // A null params value appears as "null", because String.format writes it that way.
        val log = String.format("\n[API_CALL] === %s ===\n%s\n\n", apiName, params)
        logBase(
            HiveLogType.Trace,
            tag,
            log,
            HiveLogOutputTargetType.Both,
            true
        )
        return apiName
    }

    @PublishedApi
    internal fun apiReturnLog(tag: String?, result: String?): String {
        // Same depth as in apiCalledLog, so the name is that of the method returning a result.
        val apiName = getCallMethodName(2)
        val log = String.format("\n[API_RET] === %s ===\n%s\n\n", apiName, result)
        logBase(
            HiveLogType.Trace,
            tag,
            log,
            HiveLogOutputTargetType.Both,
            true
        )
        return apiName
    }

    @PublishedApi
    internal fun d(msg: String?) {
        // A null tag becomes "Hive" in logBase; the one-argument helpers below all work this way.
        d(null, msg)
    }

    @PublishedApi
    internal fun d(tag: String?, msg: String?) {
        logBase(HiveLogType.Debug, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    @PublishedApi
    internal fun dL(msg: String?) {
        dL(null, msg)
    }

    @PublishedApi
    internal fun dL(tag: String?, msg: String?) {
        logBase(
            HiveLogType.Debug,
            tag,
            msg,
            HiveLogOutputTargetType.LocalOnly,
            true
        )
    }

    @PublishedApi
    internal fun dR(msg: String?) {
        dR(null, msg)
    }

    @PublishedApi
    internal fun dR(tag: String?, msg: String?) {
        logBase(
            HiveLogType.Debug,
            tag,
            msg,
            HiveLogOutputTargetType.RemoteOnly,
            true
        )
    }

    @PublishedApi
    internal fun e(msg: String?) {
        e(null, msg)
    }

    @PublishedApi
    internal fun e(tag: String?, msg: String?) {
        logBase(HiveLogType.Error, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    @PublishedApi
    internal fun eL(msg: String?) {
        eL(null, msg)
    }

    @PublishedApi
    internal fun eL(tag: String?, msg: String?) {
        logBase(
            HiveLogType.Error,
            tag,
            msg,
            HiveLogOutputTargetType.LocalOnly,
            true
        )
    }

    @PublishedApi
    internal fun eR(msg: String?) {
        eR(null, msg)
    }

    @PublishedApi
    internal fun eR(tag: String?, msg: String?) {
        logBase(
            HiveLogType.Error,
            tag,
            msg,
            HiveLogOutputTargetType.RemoteOnly,
            true
        )
    }

    @PublishedApi
    internal enum class HiveLogOutputTargetType(val value: String) {
        LocalOnly("LocalOnly"),
        RemoteOnly("RemoteOnly"),
        Both("Both"),
    }

    @PublishedApi
    internal fun getCallSourceInfo(): String {
        val className = com.galvivo.Logger::class.java.name
        val className2 = LoggerImpl::class.java.name
        val stackTrace = Throwable().fillInStackTrace().stackTrace
        // Takes the first frame outside com.galvivo.Logger and this object. Only these exact class
        // names are skipped, so frames of any other class, nested ones included, count as the
        // source.
        val element = stackTrace
            .find { it.className != className && it.className != className2 }
        val sourceInfo = when {
            // "\r at " comes before the frame's text, so the source shows up after the message
            // body.
            element != null -> "\r at $element\n"
            else -> " [unknown]"
        }
        return sourceInfo
    }

    /**
     * Reads the filter on the shared Logger, so setLogFilter changes it for all of Logger's users,
     * not just this object.
     */
    @PublishedApi
    internal fun getLogFilter(): Logger.LogFilter = Logger.logFilter

    @PublishedApi
    internal fun i(msg: String?) {
        i(null, msg)
    }

    @PublishedApi
    internal fun i(tag: String?, msg: String?) {
        logBase(HiveLogType.Info, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    @PublishedApi
    internal fun iL(msg: String?) {
        iL(null, msg)
    }

    @PublishedApi
    internal fun iL(tag: String?, msg: String?) {
        logBase(
            HiveLogType.Info,
            tag,
            msg,
            HiveLogOutputTargetType.LocalOnly,
            true
        )
    }

    @PublishedApi
    internal fun iR(msg: String?) {
        iR(null, msg)
    }

    @PublishedApi
    internal fun iR(tag: String?, msg: String?) {
        logBase(
            HiveLogType.Info,
            tag,
            msg,
            HiveLogOutputTargetType.RemoteOnly,
            true
        )
    }

    @PublishedApi
    internal fun logBase(
        type: HiveLogType,
        tag: String?,
        message: String?,
        targetType: HiveLogOutputTargetType,
        isSdkLog: Boolean
    ) {
        // A null, empty or blank tag such as "  " becomes "Hive".
        val t = tag?.takeIf { it.isNotBlank() } ?: "Hive"
        // A null message becomes "(null)". The source frame is added once, so local and remote
        // output carry the same text.
        val msg = (message ?: "(null)") + getCallSourceInfo()

        if (targetType == HiveLogOutputTargetType.LocalOnly || targetType == HiveLogOutputTargetType.Both) {
            when (type) {
                // Trace is written as Info with "T/" in front of the tag, so tag "Net" becomes
                // "T/Net". setLoggerListener relies on this prefix to map it back.
                HiveLogType.Trace -> Logger.i("T/$t", msg)
                HiveLogType.Verbose -> Logger.v(t, msg)
                HiveLogType.Debug -> Logger.d(t, msg)
                HiveLogType.Info -> Logger.i(t, msg)
                HiveLogType.Warning -> Logger.w(t, msg)
                HiveLogType.Error -> Logger.e(t, msg)
            }
        }

        if (targetType == HiveLogOutputTargetType.RemoteOnly || targetType == HiveLogOutputTargetType.Both) {
            // The remote side gets the tag without the "T/" prefix and the type's value string.
            // isSdkLog is true in every helper of this object.
            RemoteLoggerV2.log(type.value, t, msg, isSdkLog)
        }
    }

    /**
     * Keeps the wrapper given to Logger so that it can be removed later; only one is held at a
     * time.
     */
    private var onLoggerListener: Logger.OnLoggerListener? = null

    @PublishedApi
    internal fun removeLoggerListener() {
        // Also runs before any listener is set, and then passes null to Logger.removeListener.
        Logger.removeListener(onLoggerListener)
        onLoggerListener = null
    }

    @PublishedApi
    internal fun setLogFilter(value: Logger.LogFilter) {
        Logger.logFilter = value
    }

    @PublishedApi
    internal fun setLoggerListener(listener: ((HiveLogType, String, String) -> Unit)) {
        // Removing first keeps repeated calls from stacking wrappers on Logger.
        removeLoggerListener()
        onLoggerListener = object : Logger.OnLoggerListener {
            override fun onLogEvent(type: Logger.LogType, tag: String, message: String) {
                // LogType values not listed return early, so the listener is not called for them.
                val hiveLog = when (type) {
                    Logger.LogType.Verbose -> HiveLogType.Verbose
                    Logger.LogType.Debug -> HiveLogType.Debug
                    // Trace logs are written as Info with a "T/" tag prefix
                    Logger.LogType.Info -> when {
                        // Any Info tag that starts with "T/", including one a caller set on
                        // purpose, is reported as Trace.
                        tag.startsWith("T/") -> HiveLogType.Trace
                        else -> HiveLogType.Info
                    }
                    Logger.LogType.Warning -> HiveLogType.Warning
                    Logger.LogType.Error -> HiveLogType.Error
                    else -> return
                }
                // The tag still carries its "T/" prefix when the type is Trace.
                listener(hiveLog, tag, message)
            }
        }
        Logger.addListener(onLoggerListener)
    }

    @PublishedApi
    internal fun v(msg: String?) {
        v(null, msg)
    }

    @PublishedApi
    internal fun v(tag: String?, msg: String?) {
        // Both targets, so the text goes to Logger.v and to the remote logger.
        logBase(HiveLogType.Verbose, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    @PublishedApi
    internal fun vL(msg: String?) {
        vL(null, msg)
    }

    @PublishedApi
    internal fun vL(tag: String?, msg: String?) {
        logBase(
            HiveLogType.Verbose,
            tag,
            msg,
            HiveLogOutputTargetType.LocalOnly,
            true
        )
    }

    @PublishedApi
    internal fun vR(msg: String?) {
        vR(null, msg)
    }

    @PublishedApi
    internal fun vR(tag: String?, msg: String?) {
        logBase(
            HiveLogType.Verbose,
            tag,
            msg,
            HiveLogOutputTargetType.RemoteOnly,
            true
        )
    }

    @PublishedApi
    internal fun w(msg: String?) {
        w(null, msg)
    }

    @PublishedApi
    internal fun w(tag: String?, msg: String?) {
        // Goes to Logger.w locally and to the remote logger.
        logBase(HiveLogType.Warning, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    @PublishedApi
    internal fun wL(msg: String?) {
        wL(null, msg)
    }

    @PublishedApi
    internal fun wL(tag: String?, msg: String?) {
        logBase(
            HiveLogType.Warning,
            tag,
            msg,
            HiveLogOutputTargetType.LocalOnly,
            true
        )
    }

    @PublishedApi
    internal fun wR(msg: String?) {
        wR(null, msg)
    }

    @PublishedApi
    internal fun wR(tag: String?, msg: String?) {
        // RemoteOnly skips the local Logger branch in logBase, but the message still has the
        // source frame.
        logBase(
            HiveLogType.Warning,
            tag,
            msg,
            HiveLogOutputTargetType.RemoteOnly,
            true
        )
    }
}
