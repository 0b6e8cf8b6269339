/*
 * Connects the analytics layer to the Singular SDK through a singleton provider. init loads the
 * event name mapping into providerEvent. It then initializes the SDK only when both an id and a
 * key exist, enabling SDK logging per the Logger flag and registering the FCM token. Referrer
 * broadcasts are forwarded to Singular's install receiver. sendEvent translates mapped event
 * names, sendRevenueEvent reports an "__iap__" event carrying a SHA-1 hash of the order details,
 * and user-id and under-13 calls are passed on only while isEnable is true.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Crypto
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.singular.sdk.Singular
import com.singular.sdk.SingularConfig
import com.singular.sdk.SingularInstallReceiver
import org.json.JSONArray

/**
 * Singular 지표 제공.
 */
object AnalyticsProviderSingular : AnalyticsProviderAdapter(AnalyticsProviderType.SINGULAR) {

    /** id */
    private const val KEY_id = "@id"
    /** key */
    private const val KEY_key = "@key"
    /** events */
    private const val KEY_events = "events"
    /** event */
    private const val KEY_event = "event"
    /** name */
    private const val KEY_name = "@name"
    /** value */
    private const val KEY_value = "@value"

    /** 아이디 */
    private val ID: String by lazy {
        // The id comes only from the provider JSON, whereas KEY prefers the configuration value.
        providerJsonObject.optString(KEY_id, "")
    }

    /** 키 */
    private val KEY: String by lazy {
        // A non-blank configuration key wins; otherwise the "@key" JSON value is used, or an empty
        // string if it is absent.
        Configuration.singularKey.takeIf { it.isNotBlank() } ?:
                providerJsonObject.optString(KEY_key, "")
    }

    /** Event Json Array */
    private val events: JSONArray by lazy {
        // A single "event" object is wrapped into a one-element array; a missing events block
        // gives an empty array.
        val jsonObj = providerJsonObject.optJSONObject(KEY_events)
        jsonObj?.optJSONArray(KEY_event) ?: JSONArray().apply {
            jsonObj?.optJSONObject(KEY_event)?.let { json ->
                put(json)
            }
        }
    }

    /**
     * 프로바이더의 이벤트 설정 데이터 넣음.
     */
    private fun setProviderEventData() {
        events.let { jsonArray ->
            val len = jsonArray.length()
            // Incomplete or blank entries are skipped, and a duplicate name keeps the later value.
            for (i in 0 until len) {
                jsonArray.optJSONObject(i)?.let {
                    try {
                        val eventName = it.getString(KEY_name)
                        val eventValue = it.getString(KEY_value)
                        if (eventName.isNotBlank() && eventValue.isNotBlank()) {
                            providerEvent[eventName] = eventValue
                        }
                    } catch (ignored: Exception) {}
                }
            }
        }
    }

    /**
     * Singular 초기화
     * @return {@code true} 초기화 된 경우
     */
    override fun init(did: String?, analyticsId: String?): Boolean {
        setProviderEventData()
        // Both the id and the key are required; if either is blank, the SDK is never initialized
        // and false is returned.
        return if (ID.isBlank() || KEY.isBlank()) {
            false
        } else {
            // enableLogging is set on the config before Singular.init receives it, so the flag
            // applies from initialization onward.
            SingularConfig(ID, KEY).apply {
                enableLogging = Logger.logEnable
                Singular.init(HiveCoreInitProvider.initContext, this)
                Singular.setFCMDeviceToken(Property.INSTANCE.getValue("push.regid_fcm",""))
            }
            true
        }
    }

    /**
     * Install Referrer Broadcast Receiver
     * 프로바이더에서 사용하는 리시버가 존재하면 다이렉트 처리
     */
    override fun onReferrerReceive(context: Context, intent: Intent) {
        // A new receiver instance handles each broadcast. This call is not gated by isEnable.
        SingularInstallReceiver().onReceive(context, intent)
    }

    /**
     * 이벤트 발송
     * @param eventName 이벤트 이름
     */
    override fun sendEvent(eventName: String) {
        // Only names present in the mapping are sent, each as a plain Singular event without
        // attributes.
        if (isEnable && providerEvent.isNotEmpty()) {
            providerEvent[eventName]?.let {
                Singular.event(it)
            }
        }
    }

    /**
     * 매출 이벤트 발송
     * @param eventName 이벤트 이름
     * @param analyticsRevenue 매출 데이터
     */
    override fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue) {
        if (isEnable) {
            val userData = HiveLifecycle.account
            val serverId = Configuration.serverId
            val orderId = analyticsRevenue.refId ?: ""
            val productId = analyticsRevenue.pid ?: ""
            val userId = userData.vid ?: ""
            val appKey = Configuration.analyticsId
            // The hash input concatenates "google", serverId, orderId, productId, userId and
            // appKey with no separators, and missing ids become empty strings. For example, s1,
            // o9, p2, u7 and a1 hash the text "googles1o9p2u7a1".
            val sha1 = Crypto.createHash(
                com.prilerex.hivecore.Crypto.HashType.SHA1,
                String.format("%s%s%s%s%s%s", "google", serverId, orderId, productId, userId, appKey).toByteArray()
            )
            // Arguments alternate key and value. Quantity is fixed at 1 and the category at
            // "Inapp_Item", and the same price fills both "r" and "pp". eventName is not used.
            Singular.event("__iap__",
                "pcc", analyticsRevenue.currency,
                "r", analyticsRevenue.getPriceDouble(),
                "pk", orderId,
                "pn", analyticsRevenue.title,
                "pc", "Inapp_Item",
                "pq", 1,
                "pp", analyticsRevenue.getPriceDouble(),
                "market", "google",
                "server", serverId,
                "psku", productId,
                "pvid", userId,
                "haid", appKey,
                "hashsha1", sha1)
        }
    }

    /**
     * 사용자 고유값을 설정합니다.
     */
    override fun setCustomUserId(userId: String?) {
        if (isEnable) {
            // Null or blank input unsets the custom user id instead of setting an empty one.
            if (userId.isNullOrBlank()) {
                Singular.unsetCustomUserId()
            } else {
                Singular.setCustomUserId(userId)
            }
        }
    }

    /**
     * 13세 이하
     */
    override fun trackUnder13() {
        if (isEnable) {
            Singular.trackingUnder13()
        }
    }
}
