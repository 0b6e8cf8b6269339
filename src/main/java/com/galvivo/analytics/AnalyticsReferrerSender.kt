/*
 * Fetches the install referrer through the Play Install Referrer library and forwards a stored
 * referrer to third-party tracking once per install. playServiceReferrerStart first checks that
 * the library class can be loaded and that Play services are available, then connects
 * asynchronously. It reports the referrer string to the listener, or null on each failure branch.
 * sendToThirdParty reads the referrer from the "auth.referrer" property, wraps it in an
 * INSTALL_REFERRER intent for AnalyticsImpl.onReferrerReceive, and records a property flag so the
 * send is not repeated.
 */
package com.galvivo.analytics

import android.content.Context
import android.content.Intent
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property

internal object AnalyticsReferrerSender {
    /**
     * Read from Property on every access, so it reflects the value stored at call time.
     */
    val referrer get() = Property.INSTANCE.getValue("auth.referrer")

    fun playServiceReferrerStart(
        context: Context,
        listener: (String?) -> Unit
    ) {
        // Class lookup lets a build without the library report false instead of failing when the
        // client is built.
        fun isExistInstallReferrerClient(): Boolean {
            return try {
                Class.forName("com.android.installreferrer.api.InstallReferrerClient")
                true
            }
            catch (e: Exception){
                LoggerImpl.w("playServiceReferrerStart Exception: $e")
                false
            }
        }

        val isExistInstallReferrerClient = isExistInstallReferrerClient()
        LoggerImpl.d("[AnalyticsReferrerSender] isExistInstallReferrerClient($isExistInstallReferrerClient)")

        val isGooglePlayServicesAvailable = Android.isGooglePlayServicesAvailable(context)
        LoggerImpl.d("[AnalyticsReferrerSender] isGooglePlayServicesAvailable($isGooglePlayServicesAvailable)")

        // Both checks must pass; otherwise the listener gets null at once.
        if(isExistInstallReferrerClient && isGooglePlayServicesAvailable){
            try{
                val client = InstallReferrerClient.newBuilder(context).build()
                // The result arrives later through these callbacks, not from this call.
                client.startConnection(object : InstallReferrerStateListener{
                    override fun onInstallReferrerServiceDisconnected() {
                        LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrer Service Disconnected")
                        listener(null)
                    }

                    override fun onInstallReferrerSetupFinished(responseCode: Int) {
                        when (responseCode) {
                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                // Reading the referrer can throw even after an OK response, so a
                                // failure is turned into a null result.
                                kotlin.runCatching { client.installReferrer.installReferrer }.run {
                                    onSuccess {
                                        LoggerImpl.d("[AnalyticsReferrerSender] InstallReferrerClient response OK \n  $it")
                                        listener(it)
                                    }

                                    onFailure {
                                        LoggerImpl.d("[AnalyticsReferrerSender] InstallReferrerClient response OK. but failed getInstallReferrer\nthrowable: ${it.message}")
                                        listener(null)
                                    }
                                }
                            }

                            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
                            InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR,
                            InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED,
                            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                                LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient response FAILED ($responseCode)")
                                listener(null)
                            }
                            else -> {
                                LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient response FAILED else ($responseCode)")
                                listener(null)
                            }
                        }

                        // Closes the connection after every response code, but only while the
                        // client still reports ready.
                        if(client.isReady) client.endConnection()
                    }
                })
            }
            catch (e: Exception){
                LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient Exception: $e")
                listener(null)
            }
        }
        else{
            LoggerImpl.w("[AnalyticsReferrerSender] google service not available")
            listener(null)
        }
    }

    /**
     * The info log runs first; let only sequences the body after it, and the function returns
     * Unit.
     */
    internal fun sendToThirdParty(context: Context): Unit = LoggerImpl.i("[AnalyticsReferrerSender] send").let {
        //referrer 전달은 install당 한번
        if (Property.INSTANCE.getValue("auth.is_sent_referrer_to_third_party") == "false") {
            LoggerImpl.i("[AnalyticsReferrerSender] Send Referrer to 3rd-party tracking module")

            val intent = Intent()
            intent.action = "com.android.vending.INSTALL_REFERRER"
            // The extra may be null when no referrer was stored.
            intent.putExtra("referrer", referrer)
            AnalyticsImpl.onReferrerReceive(context, intent)

            // send once referrer
            Property.INSTANCE.setValue("auth.is_sent_referrer_to_third_party", "true")
            // Saves the flag through the Property store so the once-per-install rule can hold
            // beyond this process.
            Property.INSTANCE.writeProperties()
        }
    }
}
