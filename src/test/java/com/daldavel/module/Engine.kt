package com.daldavel.module

import android.app.Activity
import com.daldavel.ootpbbgo24.android.google.global.normal.AppProcess
import com.galvivo.authv4.Game
import com.galvivo.iapv4.IAPV4Impl
import java.util.Collections
import java.util.IdentityHashMap
import org.json.JSONObject
import org.robolectric.shadows.ShadowLog
import standin.server.Server

/**
 * What the bridge tests do as the engine: start the app, whose engine library starts the SDK's bridge, and read what
 * reaches the engine's natives, which print it to the log under the tag pisdlib.
 */
internal object Engine {
    private val read = Collections.newSetFromMap(IdentityHashMap<ShadowLog.LogItem, Boolean>())

    private var started = false

    /**
     * Starts the app against the server. The engine starts the bridge on the process's first start only: then this
     * waits until what that set going is done, Initialize and InappV4's market connection.
     */
    fun boot(server: Server): Activity {
        val activity = Game.boot(server.url(), bridge = true)
        if (!started) {
            result(C2SModuleApi.SocialInitialize)
            AppProcess.await { !IAPV4Impl.isMarketConnecting() }
            started = true
        }
        return activity
    }

    /** The first line of the engine's log, not read before, that matches pattern. */
    fun line(pattern: Regex): MatchResult {
        var found: Pair<ShadowLog.LogItem, MatchResult>? = null
        AppProcess.await {
            found = ShadowLog.getLogsForTag("pisdlib").firstNotNullOfOrNull { item ->
                pattern.matchEntire(item.msg)?.takeIf { item !in read }?.let { item to it }
            }
            found != null
        }
        read += found!!.first
        return found!!.second
    }

    /** The next result of api at the engine's delegate: its data (null when none) and its error code. */
    fun result(api: C2SModuleApi): Pair<JSONObject?, Int> {
        val (data, code) = line(Regex("""C2SModuleResult\(delegate=\d+, api=${api.ordinal}, data=(null|".*"), errorCode=(\d+), errorMessage=.*\)""")).destructured
        val json = data.removeSurrounding("\"")
        return (if (json == "null") null else JSONObject(json)) to code.toInt()
    }
}
