/*
 * Buffers remote log entries in memory as JSON and sends them from a background scheduler once
 * remote logging is enabled. A link in the intent extra "action" with host "hive" and path
 * "/debug/remoteloging" supplies a token. remoteLoggingValidation then asks the user to agree; on
 * acceptance verifyRemoteLogging checks the token with the server, which sets the enable flag and
 * an expiry time. log adds entries only while isActivate holds, and a daemon thread polls every 10
 * ms to send them in arrival order. discardStackedLog empties the buffer and turns off both flags.
 */
package com.galvivo.analytics.logger

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import androidx.annotation.VisibleForTesting

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.provision.VerifyRemoteLogging
import com.galvivo.analytics.AnalyticsLogTransfer
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

internal object RemoteLoggerV2 {

    private const val preferenceName = "hiveLogging"
    /**
     * Holds a count of how many times this object has been initialized, stored across app
     * launches.
     */
    private const val kLaunchOrder_StoreKey = "RemoteLogger_launchOrder"

    /**
     * Token taken from the debug link; a token that is null or blank blocks validation and
     * acceptance.
     */
    private var token: String? = null
    /**
     * Time the token was captured; the session expiry is counted from it.
     */
    private var tokenCatchTime: Date? = null

    /**
     * Null means no time limit; once it is set and has passed, isActivate returns false.
     */
    @VisibleForTesting
    internal var expiredDate: Date? = null
    /**
     * Starts true, so entries are collected before any validation, but sendStackedLog holds them
     * until remote logging itself is enabled.
     */
    private var isTemporaryAllowRemoteLogging: Boolean = true

    private val logDeque = arrayListOf<JSONObject>()
    /**
     * Sequence number of each entry within this process, starting at 0.
     */
    private var logOrder: Long = 0
    private var launchOrder: Long = 0
    /**
     * Ids of threads that are currently sending; log ignores calls made from these threads.
     */
    private val logBlockThreadsID: ArrayList<Long> = arrayListOf()

    @VisibleForTesting
    internal fun getTokenCatchTime(): Date {
        // If no token has been captured, uses the current time on first call and keeps it.
        if (tokenCatchTime == null)
            tokenCatchTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
        return tokenCatchTime!!
    }

    @VisibleForTesting
    internal const val kSESSION_DEFAULT_MINUTES = 10
    @VisibleForTesting
    internal const val kSESSION_TIME_INVALIDED = 0

    private const val kTag = "logTag"
    private const val kLevel = "logLevel"
    private const val kTime = "logTime"
    private const val kOrder = "logOrder"
    private const val kLaunchOrder = "launchOrder"
    private const val kMessage = "baseData"
    private const val kIsSDKLog = "isSDKLog"

    @VisibleForTesting
    internal fun isEnableRemoteLogging(): Boolean {
        return Logger.remoteLogEnable
    }

    internal fun setEnableRemoteLogging(value: Boolean) {
        Logger.remoteLogEnable = value
    }

    /**
     * Runs on first access to the object. It reads the stored count, say 4, uses it as this
     * launch's launchOrder, and saves 5 for the next launch, then starts the send loop.
     */
    init {
        val prefs = HiveCoreInitProvider.initContext.getSharedPreferences(preferenceName, Activity.MODE_PRIVATE)
        launchOrder = prefs.getLong(kLaunchOrder_StoreKey, 0)
        prefs.edit().apply() {
            putLong(kLaunchOrder_StoreKey, launchOrder + 1)
            apply()
        }

        runLogProcess()
    }

    private fun isThreadLock() : Boolean {
        return logBlockThreadsID.contains(Thread.currentThread().id)
    }

    fun beginRemoteLoggerProcess() {
        logBlockThreadsID.add(Thread.currentThread().id)
    }

    fun endRemoteLoggerProcess() {
        logBlockThreadsID.remove(Thread.currentThread().id)
    }

    @VisibleForTesting
    fun isActivate(): Boolean {
        var isActivate = isEnableRemoteLogging() || isTemporaryAllowRemoteLogging

        if (isActivate && expiredDate != null) {
            // On expiry, discardStackedLog clears both flags, so later calls fail at the first
            // check before expiry is looked at again.
            isActivate = if (expiredDate!!.before(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time))
            {
                discardStackedLog()
                false
            } else {
                true
            }
        }

        return isActivate
    }

    @Synchronized
    private fun makeRemoteLog(level: String, tag: String, msg: String, isSDKLog: Boolean) : JSONObject {
        // Message text is cut to its first 4096 characters.
        val message = if (msg.length > 4096) msg.substring(0, 4096) else msg
        val dateString = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(
            Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time)

        var outputObj = JSONObject()
        try {
            outputObj.put("category", "hive_client_remote_logging_log")
            outputObj.put(kMessage, message)
            outputObj.put(kTag, tag)

            outputObj.put(kLevel, level)
            outputObj.put(kTime, dateString)

            outputObj.put(kIsSDKLog, if(isSDKLog) 1 else 0)

            // The counter goes up after it is stored, so the first entry carries 0; @Synchronized
            // keeps concurrent callers from getting the same value.
            outputObj.put(kOrder, logOrder)
            outputObj.put(kLaunchOrder, launchOrder)
            logOrder++
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return outputObj
    }

    fun log(level: String, tag: String, msg: String, isSDKLog: Boolean) {
        // Drops log calls made while this thread is sending, so a send cannot add new entries to
        // the buffer it is draining.
        if (isThreadLock()) {
            return
        }

        if (isActivate()) {
            pushStackedLog(makeRemoteLog(level, tag, msg, isSDKLog))
        }
    }

    @Synchronized
    private fun pushStackedLog(jsonObj: JSONObject) {
        logDeque.add(jsonObj)
    }

    private fun showRemoteLogginAgreementAlert(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Resource.getString("hive_remotelogging_validation_title"))
            .setMessage(Resource.getString("hive_remotelogging_validation_content"))
        builder.setPositiveButton(android.R.string.ok) { dialog, which ->
            remoteLoggingAgreementAccept()
        }
        builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
            remoteLoggingAgreementReject()
        }

        // The dialog is created and shown on the UI thread, so callers may invoke this from any
        // thread.
        activity.runOnUiThread {
            val alertDialog = builder.create()
            alertDialog.show()
        }
    }

    fun remoteLoggingValidation(activity: Activity) {
        // Without a token the prompt is skipped and everything collected so far is thrown away.
        if (!token.isNullOrBlank()) {
            this.showRemoteLogginAgreementAlert(activity)
        }
        else
        {
            discardStackedLog()

            val message = "HiveRemoteLoggerV2's token is empty."
            LoggerImpl.w(message)
        }
    }

    private fun remoteLoggingAgreementAccept() {
        if (this.token.isNullOrBlank()) {
            LoggerImpl.e("remoteLoggingValidation token is not exist!")
            return
        }

        // Uses the most recent account if there is one, otherwise the current account.
        this.verifyRemoteLogging(HiveLifecycle.recentHiveAccount ?: HiveLifecycle.account, this.token!!) {
            if (it.response.isSuccess()) {
                try {
                    val value = it.response.verify
                    setEnableRemoteLogging(value)

                    val remainMinutes = it.response.remainMinutes
                    // For example, remainMinutes 30 gives an expiry of tokenCatchTime plus 30
                    // minutes; 0 or a negative value gives plus 10.
                    val sessionMinutes = if (remainMinutes > kSESSION_TIME_INVALIDED) remainMinutes else kSESSION_DEFAULT_MINUTES
                    Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).apply {
                         this.time = getTokenCatchTime()
                        this.add(Calendar.MINUTE, sessionMinutes)
                        expiredDate = this.getTime()
                    }
                } catch (e: Exception) {
                    LoggerImpl.e("remoteLoggingValidation parsing boolean exception is occurred!")
                }
            }

            // Runs even when the request failed, so a failed or negative verification discards the
            // buffer.
            if (!isEnableRemoteLogging()) {
                this.discardStackedLog()
            }
        }
    }

    private fun remoteLoggingAgreementReject() {
        this.discardStackedLog()
    }

    fun saveTokenFromURI(strUri: String): Boolean {
        val uri = Uri.parse(strUri)
        val uriHost = uri.host
        val uriPath = uri.path
        val uriKeys = uri.queryParameterNames

        if (uriHost == "hive" && uriPath == "/debug/remoteloging") {
            val parameters = mutableMapOf<String, String?>()
            uriKeys.forEach {
                parameters[it] = uri.getQueryParameter(it)
            }

            token = parameters["token"]
            isTemporaryAllowRemoteLogging = true
            // Only an expiry that has already passed is cleared, so a session still running keeps
            // its deadline while the capture time is reset.
            if (expiredDate?.before(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time) == true) expiredDate = null
            tokenCatchTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time

            return true
        }

        return false
    }

    /**
     * Unlike onResume, this path also shows the agreement prompt.
     */
    fun onNewIntent(activity: Activity, intent: Intent?) {
        val intent_saved = intent

        if (intent_saved != null) {
            val linkUrlString = intent_saved.getStringExtra("action")
            if (linkUrlString != null) {
                val isSaveToken = saveTokenFromURI(linkUrlString)

                if (isSaveToken) {
                    remoteLoggingValidation(activity)
                    // Removing the extra keeps the same link from being handled again.
                    intent_saved.removeExtra("action")
                }
            }
        }
    }

    /**
     * Saves the token from the launch intent without prompting, and removes the extra so the link
     * is not handled again.
     */
    fun onResume(activity: Activity) {
        val intent = activity.intent
        if (intent != null) {
            val linkUrlString = intent.getStringExtra("action")
            if (linkUrlString != null) {
                val isSaveToken = saveTokenFromURI(linkUrlString)

                if (isSaveToken) {
                    activity.intent?.removeExtra("action")
                }
            }
        }
    }

    @Synchronized
    fun discardStackedLog() {
        isTemporaryAllowRemoteLogging = false
        setEnableRemoteLogging(false)
        logDeque.clear()
    }

    @Synchronized
    private fun sendStackedLog() {
        // Entries stay buffered until remote logging is enabled or they are discarded.
        if (!isEnableRemoteLogging()) {
            return
        }

        while (!logDeque.isEmpty()) {
            // Marking this thread before each send makes log ignore anything the transfer logs
            // while it runs.
            beginRemoteLoggerProcess()
            val transLogs = logDeque.first()

            AnalyticsLogTransfer.sendDebugLog(transLogs)
            // The entry is removed only after sendDebugLog returns.
            logDeque.remove(logDeque.first())
            endRemoteLoggerProcess()
        }
    }

    private fun runLogProcess(){     // log send delay 10ms
        // A single daemon thread, so it does not keep the process alive.
        val logProcess = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
        logProcess.scheduleAtFixedRate({
            // This check is made without the lock as a cheap pre-check; sendStackedLog repeats its
            // loop test while holding the lock.
            if ( !logDeque.isEmpty() ) {
                sendStackedLog()
            }
        }, 10, 10, TimeUnit.MILLISECONDS)
    }


    @VisibleForTesting
    fun verifyRemoteLogging(account: HiveLifecycle.HiveAccount, token: String, callback: (VerifyRemoteLogging) -> Unit) {
        // The factory creates the VerifyRemoteLogging instance, and request passes it to the
        // callback once the response arrives.
        val protocol = Protocol { VerifyRemoteLogging::class.java.newInstance() }
        // If the account has no did, the value stored under "authv4.did" is used.
        val cachedDID = account.did ?: Property.INSTANCE.getValue("authv4.did")
        try {
            protocol.setParam(HiveKeys.KEY_appid, Configuration.appId ?: "")
            protocol.setParam(HiveKeys.KEY_token, token)
            protocol.setParam(HiveKeys.KEY_did, cachedDID)

            // Player id and authorization header are sent only when the account has both.
            if (account.vid != null && account.accessToken != null) {
                protocol.setParam(HiveKeys.KEY_player_id, account.vid)
                protocol.setHeader(HiveKeys.KEY_Authorization, account.accessToken!!)
            }
            protocol.setParam(HiveKeys.KEY_hive_certification_key, Configuration.hiveCertificationKey)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] connect Exception: $e")
        }
        protocol.request { callback(this) }
    }
}
