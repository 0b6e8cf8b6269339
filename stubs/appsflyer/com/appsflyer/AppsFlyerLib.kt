// Stand-in for the AppsFlyer SDK's AppsFlyerLib (com.appsflyer:af-android-sdk), not served by Maven Central.
package com.appsflyer

import android.app.Application
import android.content.Context
import android.util.Log

/**
 * Keeps the dev key, the customer user id and the logged events in memory, and writes each call to
 * the log; nothing leaves the device.
 */
class AppsFlyerLib private constructor() {
    var devKey: String? = null
        private set
    var customerUserId: String? = null
        private set
    var uninstallToken: String? = null
        private set
    var isStarted = false
        private set
    private var conversionListener: AppsFlyerConversionListener? = null
    val loggedEvents = mutableListOf<Pair<String?, Map<String, Any>?>>()

    /** The SDK version; this stand-in names itself. */
    val sdkVersion: String get() = "stand-in"

    fun init(key: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        devKey = key
        conversionListener = listener
        Log.d(TAG, "init key=$key")
        return this
    }

    fun start(application: Application) {
        isStarted = true
        Log.d(TAG, "start ${application.packageName}")
        // Without an attribution server no conversion data can be had.
        conversionListener?.onConversionDataFail("No attribution server")
    }

    fun logEvent(context: Context, eventName: String?, eventValues: Map<String, Any>?) {
        loggedEvents.add(eventName to eventValues)
        Log.d(TAG, "logEvent $eventName $eventValues")
    }

    fun updateServerUninstallToken(context: Context, token: String) {
        uninstallToken = token
    }

    fun setCustomerUserId(id: String?) {
        customerUserId = id
    }

    companion object {
        private const val TAG = "AppsFlyerLib"
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(conversionData: Map<String, Any>)
    fun onConversionDataFail(errorMessage: String)
    fun onAppOpenAttribution(conversionData: Map<String, String>)
    fun onAttributionFailure(errorMessage: String)
}

object AFInAppEventType {
    const val PURCHASE = "af_purchase"
}

object AFInAppEventParameterName {
    const val REVENUE = "af_revenue"
    const val CURRENCY = "af_currency"
    const val QUANTITY = "af_quantity"
    const val CONTENT = "af_content"
    const val RECEIPT_ID = "af_receipt_id"
    const val CONTENT_TYPE = "af_content_type"
}
