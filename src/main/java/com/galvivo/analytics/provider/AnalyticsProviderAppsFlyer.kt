/*
 * Connects the analytics layer to the AppsFlyer SDK through a singleton provider. init must run
 * first: it fills the inherited providerEvent map from the events configuration. When a key is
 * available, it then initializes the SDK with a conversion listener that logs attribution data,
 * starts the SDK if an activity already exists, and registers the FCM token for uninstall
 * tracking. sendEvent translates an internal event name into its configured AppsFlyer name,
 * sendRevenueEvent builds a purchase event, and setCustomUserId sets or clears the customer id.
 * All three do nothing while isEnable is false.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import android.util.Log
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.HiveActivity
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property
import java.util.HashMap
import org.json.JSONArray

/**
 * Appsflyer 지표 제공.
 */
object AnalyticsProviderAppsFlyer : AnalyticsProviderAdapter(AnalyticsProviderType.APPSFLYER) {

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

    /** 키 */
    private val KEY: String by lazy {
        // A non-blank configuration key wins; otherwise the provider JSON "@key" value is used, or
        // an empty string if it is absent, which makes init return false. Being lazy, it is read
        // once on first access.
        Configuration.appsflyerKey.takeIf { it.isNotBlank() } ?:
                providerJsonObject.optString(KEY_key, "")
    }

    /** Event Json Array */
    private val events: JSONArray by lazy {
        // The "event" entry may be an array of event objects or a single object. A single object
        // is wrapped into a one-element array, and a missing events block yields an empty array.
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
            // Entries that are not objects are skipped. Entries lacking "@name" or "@value" make
            // getString throw, and the catch skips them. Blank names or values are ignored, and a
            // duplicate name keeps the later value. For example,
            // [{"@name":"login","@value":"af_login"},{"@name":"x"}] stores only login→af_login.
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
     * Appsflyer 초기화
     * @return {@code true} 초기화 된 경우
     */
    override fun init(did: String?, analyticsId: String?): Boolean {
        // The mapping is loaded before the key check, so it is filled even when init returns
        // false.
        setProviderEventData()

        return if (KEY.isBlank()) {
            Log.i("HIVE", "AppsFlyer key empty ")
            false
        } else {
            val context = HiveCoreInitProvider.initContext

            val conversionListener = object: AppsFlyerConversionListener {
                override fun onConversionDataSuccess(conversionData: Map<String, Any>) {
                    // Each attribution attribute is only written to the debug log. The other
                    // callbacks ignore their input.
                    for (attrName in conversionData.keys) {
                        Log.d("HIVE", "attribute: " + attrName + " = " + conversionData[attrName])
                    }
                }

                override fun onConversionDataFail(errorMessage: String) {
                }

                override fun onAppOpenAttribution(conversionData: Map<String, String>) {
                }

                override fun onAttributionFailure(errorMessage: String) {
                }
            }
            AppsFlyerLib.getInstance().init(KEY, conversionListener, context.applicationContext)

            // 액티비티가 이미 초기화된 경우 바로 시작
            if(HiveActivity.isActivityInitialized()) {
                // When no activity is initialized yet, this method does not start the SDK.
                AppsFlyerLib.getInstance().start(HiveActivity.recentActivity.application)
            }

            AppsFlyerLib.getInstance().logEvent(context, null, null)
            // The stored FCM registration id is used as the uninstall token. An empty string is
            // passed when none is stored.
            AppsFlyerLib.getInstance().updateServerUninstallToken(context.applicationContext, Property.INSTANCE.getValue("push.regid_fcm",""))
            true
        }
    }

    /**
     * Install Referrer Broadcast Receiver
     * 프로바이더에서 사용하는 리시버가 존재하면 다이렉트 처리
     */
    override fun onReferrerReceive(context: Context, intent: Intent) {
    }

    /**
     * 이벤트 발송
     * @param eventName 이벤트 이름
     */
    override fun sendEvent(eventName: String) {
        // Nothing is sent if the provider is disabled, no mapping was loaded, or the name has no
        // mapping. With login→af_login configured, sendEvent("login") logs af_login with an empty
        // parameter map, while sendEvent("logout") sends nothing.
        if (isEnable && providerEvent.isNotEmpty()) {
            providerEvent[eventName]?.let {
                AppsFlyerLib.getInstance().logEvent(
                    HiveCoreInitProvider.initContext,
                    it,
                    HashMap<String, Any>()
                )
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
            // eventName is not used; every revenue call is logged as the AppsFlyer purchase type.
            // Revenue and quantity are always included. Currency, description, reference id,
            // product id and title are added only when non-null, with the title stored under the
            // content-type parameter.
            AppsFlyerLib.getInstance().logEvent(
                HiveCoreInitProvider.initContext,
                AFInAppEventType.PURCHASE, HashMap<String, Any>().apply {
                    this[AFInAppEventParameterName.REVENUE] = analyticsRevenue.getPriceDouble()
                    analyticsRevenue.currency?.let {
                        this[AFInAppEventParameterName.CURRENCY] = it
                    }
                    this[AFInAppEventParameterName.QUANTITY] = analyticsRevenue.itemCount
                    analyticsRevenue.description?.let {
                        this[AFInAppEventParameterName.CONTENT] = it
                    }
                    analyticsRevenue.refId?.let {
                        this[AFInAppEventParameterName.RECEIPT_ID] = it
                    }
                    analyticsRevenue.pid?.let {
                        this["custsom_product_id"] = it
                    }
                    analyticsRevenue.title?.let {
                        this[AFInAppEventParameterName.CONTENT_TYPE] = it
                    }
                }
            )
        }
    }

    /**
     * 사용자 고유값을 설정합니다.
     */
    override fun setCustomUserId(userId: String?) {
        if (isEnable) {
            // Null or blank input clears the customer id by passing null, so a value such as "  "
            // is never set as an id.
            if (userId.isNullOrBlank()) {
                AppsFlyerLib.getInstance().setCustomerUserId(null)
            } else {
                AppsFlyerLib.getInstance().setCustomerUserId(userId)
            }
        }
    }
}
