/*
 * Routes analytics calls to the attribution SDKs that are bundled with the app. getInstance checks
 * by reflection whether each SDK class can be loaded and, if it can, returns that provider's
 * singleton object. Touching the object constructs it, and the base init block then registers it
 * in providerMap. initializeProviders must run first, because the event, revenue, user-id,
 * lifecycle and age-gate fan-out methods only reach providers already in that map. Each adapter
 * lazily reads its own hive-config section and stores whether its init succeeded in isEnable.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.HashMap
import java.util.LinkedHashMap
import org.json.JSONObject

abstract class AnalyticsProviderAdapter(val providerType:AnalyticsProviderType) {
    enum class AnalyticsProviderType(val value:String) {
        ADJUST("Adjust"),
        APPSFLYER("AppsFlyer"),
        SINGULAR("Singular"),
    }
    companion object{
        /**
         * Keyed by type, so each provider appears at most once; entries are added only by the init
         * block below and never removed.
         */
        private val providerMap: HashMap<AnalyticsProviderType, AnalyticsProviderAdapter> = hashMapOf(
            )
        fun getInstance(providerType: AnalyticsProviderType):AnalyticsProviderAdapter? {
            // a provider is only available when its SDK is on the classpath
            return when(providerType) {
                AnalyticsProviderType.ADJUST->if(findClassForName("com.adjust.sdk.Adjust"))AnalyticsProviderAdjust else null
                AnalyticsProviderType.APPSFLYER->if(findClassForName("com.appsflyer.AppsFlyerLib"))AnalyticsProviderAppsFlyer else null
                AnalyticsProviderType.SINGULAR->if(findClassForName("com.singular.sdk.Singular"))AnalyticsProviderSingular else null
            }
        }
        /**
         * Matches names ignoring case, so "adjust" toggles ADJUST; an unknown name or a provider
         * not yet registered is silently ignored.
         */
        fun setEnableProvider(providerName:String, isEnable:Boolean) {
            AnalyticsProviderType.values().forEach {
                if(it.value.equals(providerName, true)) {
                    providerMap[it]?.let {
                        it.isEnable = isEnable
                    }
                }
            }

        }
        fun initializeProviders(did:String?, analyticsId:String?) {
            AnalyticsProviderType.values().forEach {
                val providerAdapter = getInstance(it)?:return@forEach
                // The init result becomes the enabled flag, so a provider whose init returns false
                // stays registered but disabled.
                providerAdapter.isEnable = providerAdapter.init(did,analyticsId)
            }
        }
        /**
         * Unlike the fan-out methods below, this goes through getInstance, so it reaches every
         * provider whose SDK is present even before initializeProviders has run.
         */
        fun onReferrerReceives(context: Context, intent: Intent) {
            AnalyticsProviderType.values().forEach {
                val providerAdapter = getInstance(it)?:return@forEach
                providerAdapter.onReferrerReceive(context, intent)
            }
        }
        /**
         * Forwards to every registered provider in HashMap iteration order, which is unspecified.
         */
        fun sendEvents(eventName:String) {
            providerMap.forEach {

                it.value.sendEvent(eventName)
            }
        }
        fun sendRevenueEvents(eventName:String, analyticsRevenue:AnalyticsImpl.AnalyticsRevenue) {
            providerMap.forEach {
                it.value.sendRevenueEvent(eventName,analyticsRevenue)
            }
        }
        fun setCustomUserId(userId:String?) {
            providerMap.forEach {
                it.value.setCustomUserId(userId)
            }
        }
        fun onResumed() {
            providerMap.forEach {
                it.value.onResume()
            }
        }
        fun onPaused() {
            providerMap.forEach {
                it.value.onPause()
            }
        }
        fun setAgeGateUnder13() {

            providerMap.forEach {
                it.value.trackUnder13()
            }
        }
        /**
         * Any Exception thrown while loading, such as ClassNotFoundException, is treated as the
         * SDK being absent.
         */
        private fun findClassForName(name:String):Boolean {
            return try {
                Class.forName(name)
                true
            } catch (e : Exception) {
                false
            }
        }
    }

    /**
     * Evaluated once on first access, so later changes to the hive config are not seen by this
     * adapter.
     */
    protected val providerJsonObject: JSONObject by lazy {
        getProviderFromHiveConfig()
    }
    internal var isEnable: Boolean = false
    internal open fun onResume() {}
    internal open fun onPause() {}
    /**
     * [provider] parsing the provider hive-config using ProviderType
     */
    protected open fun getProviderFromHiveConfig():JSONObject {
        // Returns the first key equal to the provider's value ignoring case; for ADJUST, both
        // "adjust" and "ADJUST" match. A missing config, no matching key, or a value that is not a
        // JSON object all fall through to an empty JSONObject.
        HiveLifecycle.getHiveConfigProviders()?.let {
            try {
                val keys = it.keys()
                while(keys.hasNext()) {
                    val next:String = keys.next()
                    if(next.equals(providerType.value, true)) {
                        return it.getJSONObject(next)
                    }
                }
            } catch (e:Exception){

            }
        }
        return JSONObject()
    }

    /**
     * initialization the provider sdk
     *
     * @param did
     * @param analyticsId
     */
    abstract fun init(did:String?, analyticsId:String?):Boolean

    /**
     * Insertion-ordered, so iteration follows the order in which subclasses add entries.
     */
    protected val providerEvent:MutableMap<String,String> = LinkedHashMap()

    init {
        // Runs in the base constructor, so the instance is in the map before any subclass property
        // initializers run.
        providerMap[providerType] = this
    }

    /**
     * The provider to parsing the revenue and sending the event to provider using event-provider
     *
     * @param eventName
     * @param analyticsRevenue
     */
    abstract fun sendRevenueEvent(eventName: String, analyticsRevenue: AnalyticsImpl.AnalyticsRevenue)
    /**
     * The provider to send the event using event-provider
     *
     * @param eventName
     */
    abstract fun sendEvent(eventName: String)
    /**
     * The provider to set custom user id
     *
     * @param userId
     */
    open fun setCustomUserId(userId:String?) {}
    /**
     * The provider to track the user age under 13
     */
    open fun trackUnder13() {}
    /**
     * On receives the install referrer
     *
     * @param context
     * @param intent
     */
    abstract fun onReferrerReceive(context: Context, intent: Intent)
}
