/*
 * Resolves this provider's settings and turns configured event names into tokens for an analytics
 * SDK. The key, the secret id and the four info values each prefer a non-blank Configuration value
 * and otherwise fall back to providerJsonObject. init must run first: it fills providerEvent from
 * the JSON events, stops if the key is blank, and passes a config to e.a. The config carries the
 * zone-based environment and, optionally, the secret values converted to numbers. Lifecycle,
 * user-id and event calls later act only while isEnable is true, and they find event tokens in
 * providerEvent.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.Logger
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property
import org.json.JSONArray
import r.a.a.e
import r.a.a.g
import r.a.a.h
import r.a.a.m

object AnalyticsProviderAdjust : AnalyticsProviderAdapter(AnalyticsProviderAdapter.AnalyticsProviderType.ADJUST) {

    /**
     * Attribute names read from providerJsonObject only when the matching Configuration value is
     * blank.
     */
    private const val KEY_key = "@key"
    private const val KEY_secretId = "@secretId"
    private const val KEY_info1 = "@info1"
    private const val KEY_info2 = "@info2"
    private const val KEY_info3 = "@info3"
    private const val KEY_info4 = "@info4"

    private const val KEY_events = "events"
    private const val KEY_event = "event"
    private const val KEY_name = "@name"
    private const val KEY_value = "@value"

    private val KEY: String by lazy {
        Configuration.adjustKey.run {
            if (isBlank()) {
                providerJsonObject.optString(KEY_key, "")
            } else {
                this
            }
        }
    }

    /**
     * Follows the same fallback rule as KEY. This value and INFO1 to INFO4 must hold integer text,
     * because init converts them with toLong.
     */
    private val SECRET_ID: String by lazy {
        Configuration.adjustSecretId.run {
            if (isBlank()) {
                providerJsonObject.optString(KEY_secretId, "")
            } else {
                this
            }
        }
    }

    private val INFO1: String by lazy {
        Configuration.adjustInfo1.run {
            if (isBlank()) {
                providerJsonObject.optString(KEY_info1, "")
            } else {
                this
            }
        }
    }

    private val INFO2: String by lazy {
        Configuration.adjustInfo2.run {
            if (isBlank()) {
                providerJsonObject.optString(KEY_info2, "")
            } else {
                this
            }
        }
    }

    private val INFO3: String by lazy {
        Configuration.adjustInfo3.run {
            if (isBlank()) {
                providerJsonObject.optString(KEY_info3, "")
            } else {
                this
            }
        }
    }

    private val INFO4: String by lazy {
        Configuration.adjustInfo4.run {
            if (isBlank()) {
                providerJsonObject.optString(KEY_info4, "")
            } else {
                this
            }
        }
    }

    /**
     * Accepts "event" either as an array or as a single object, and wraps a single object into a
     * one-element array. If "events" or "event" is missing, or "event" is neither form, the result
     * is an empty array.
     */
    private val events: JSONArray by lazy {

        val array = providerJsonObject.optJSONObject(KEY_events).let {
            it?.optJSONArray(KEY_event).let { array ->
                if (array == null) {
                    val jsonArray = JSONArray()
                    it?.optJSONObject(KEY_event)?.let { event -> jsonArray.put(event) }
                    jsonArray
                } else {
                    array
                }
            }
        }

        array
    }

    private fun setProviderEventData() {
        val length = events.length()

        if (length > 0) {
            for (i in 0 until events.length()) {
                events.optJSONObject(i)?.let { event ->
                    try {
                        val opName = event.getString(KEY_name)
                        val opValue = event.getString(KEY_value)

                        if (!opName.isBlank() && !opValue.isBlank()) {
                            providerEvent[opName] = opValue
                        }
                    } catch (e: Exception) {
                        // entries without a name or value are skipped
                    }
                }
            }
        }
    }

    /**
     * Parameter names that sendRevenueEvent attaches to every revenue event.
     */
    object EventKeys {
        const val price = "price"
        const val currency = "currency"
        const val orderId = "order_id"
        const val pid = "pid"
        const val serverId = "server_id"
        const val title = "title"
    }

    override fun init(did: String?, analyticsId: String?): Boolean {
        // Runs before the key check, so providerEvent is filled even when init returns false.
        setProviderEventData()
        if (KEY.isBlank()) {
            Log.e("HIVE", "Adjust key empty ")
            return false
        }
        val context = HiveCoreInitProvider.initContext
        // Only the REAL zone maps to "production"; every other zone gets "sandbox".
        val environment = when (Configuration.zone) {
            Configuration.ZoneType.REAL -> {
                "production"
            }
            else -> {
                "sandbox"
            }
        }
        val config = g(context, KEY, environment)

        if (!did.isNullOrBlank()) {
            e.a("did", did)
        }

        // All five values must be non-blank; if any one is blank, none of them is passed to
        // config.
        if (!SECRET_ID.isBlank()
            && !INFO1.isBlank()
            && !INFO2.isBlank()
            && !INFO3.isBlank()
            && !INFO4.isBlank()
        ) {
            // All five toLong conversions run before config.a. If any value is not an integer,
            // config.a is skipped, a warning is logged, and init still goes on and returns true.
            runCatching {
                val secretId = SECRET_ID.toLong()
                val info1 = INFO1.toLong()
                val info2 = INFO2.toLong()
                val info3 = INFO3.toLong()
                val info4 = INFO4.toLong()
                config.a(
                    secretId,
                    info1,
                    info2,
                    info3,
                    info4
                )
                Logger.d("<Adjust> setAppSecret value set")
            }.apply {
                exceptionOrNull()?.let {
                    Logger.w("<Adjust> setAppSecret failed.\nThrowable : ${it.message}")
                }
            }
        } else {
            Logger.d("<Adjust> more than one of setAppSecret value is empty.")
        }

        // Runs after the optional secret step, so any secret values are already on config when it
        // is passed to e.a.
        e.a(config)

        // The stored value, with an empty default, is passed on even when it is empty.
        Property.INSTANCE.getValue("push.regid_fcm", "").run {
            e.a(this, context)
        }
        return true
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {
        // A new m() receives each referrer intent, and this happens without checking isEnable.
        m().onReceive(context, intent)
    }

    override fun onResume() {
        if (isEnable) {
            e.d()
        }
    }

    override fun onPause() {
        if (isEnable) {
            e.c()
        }
    }

    override fun setCustomUserId(userId: String?) {
        if (isEnable) {
            // A non-empty userId is passed with "vid". A null or empty userId takes the
            // one-argument e.a("vid") path instead.
            if (!TextUtils.isEmpty(userId)) {
                e.a("vid", userId)
            } else {
                e.a("vid")
            }
        }
    }

    override fun sendEvent(eventName: String) {
        // only events configured with a token in the provider settings are sent
        if (isEnable) {
            if (providerEvent.isNotEmpty()) {
                (providerEvent[eventName])?.let {
                    // Event names with no token in providerEvent are dropped without any log.
                    val event = h(it)
                    e.a(event)
                }
            }
        }
    }

    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (isEnable) {
            (providerEvent[eventName])?.let { token ->
                val event = h(token)
                // The price goes in twice: as a double with the currency here, and as text under
                // "price" below. For example, 1.99 becomes "1.99". refId is likewise passed
                // directly and again as order_id.
                event.a(
                    analyticsRevenue.getPriceDouble(),
                    analyticsRevenue.currency
                )
                event.a(analyticsRevenue.refId)

                // custom params
                event.a(EventKeys.price, analyticsRevenue.getPriceDouble().toString())
                event.a(EventKeys.currency, analyticsRevenue.currency)
                event.a(EventKeys.orderId, analyticsRevenue.refId)
                event.a(EventKeys.pid, analyticsRevenue.pid)
                event.a(EventKeys.title, analyticsRevenue.title)
                // server_id comes from Configuration, not from analyticsRevenue.
                event.a(EventKeys.serverId, Configuration.serverId)

                e.a(event)
            }
        }
    }
}
