/*
 * Google Play implementation of the market provider. It looks up the advertising id and the
 * limit-ad-tracking flag on a background thread and caches them in two fields. On Android versions
 * before Lollipop it installs a security provider. It also checks whether Play services are
 * available and can show an error dialog. The two getters only read the cache, so they return null
 * and false until a lookup has succeeded.
 */
package com.galvivo

import android.app.Activity
import android.content.Context
import android.os.Build
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.galvivo.base.Android
import com.galvivo.base.MarketProviderAdapter
import shaded.google.play.services.ads.identifier.AdIdClient
import shaded.google.play.services.security.SecurityProviders

internal class MarketGooglePlay : MarketProviderAdapter(MarketProviderAdapter.ProviderType.GOOGLE_PLAY) {
    var AdvertisingId: String? = null
    var IsLimitAdTracking: Boolean? = false

    override fun getAdvertisingClientInfo(context: Context, callback: (String?, Boolean) -> Unit) {

        try {
            // The lookup runs on a new thread, so the callback is invoked on that worker thread
            // and not on the caller's thread. If the lookup throws, the callback is never invoked
            // and only a warning is logged.
            Thread {
                try {
                    val info = AdIdClient.getInfo(context)

                    // The cache is filled before the callback runs, so the getters already return
                    // the new values inside the callback.
                    AdvertisingId = info.advertisingId()
                    IsLimitAdTracking = info.limitAdTracking()

                    callback.invoke(info.advertisingId(), info.limitAdTracking())
                } catch (e: java.lang.Exception) {
                    com.prilerex.hivecore.Logger.w("MarketGooglePlay, getAdvertisingIdInfo exception : $e")
                }
            }.start()
        } catch (e: Throwable) {

        }
    }

    /**
     * The context is not used; this returns whatever the last successful lookup stored.
     */
    fun getAdvertisingId(context: Context): String? {

        return AdvertisingId
    }

    fun getIsLimitAdTracking(context: Context): Boolean? {

        return IsLimitAdTracking
    }

    override fun installProvider(context: Context) {
        // Runs only below API 21; any failure during installation is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                SecurityProviders.install(context)
            } catch (e: Exception) {
            }
        }
    }

    override fun isServicesAvailable(context: Context, show: Boolean): Boolean {
        var result = false
        try {
            val googleApi = GoogleApiAvailability.getInstance()
            val state = googleApi.isGooglePlayServicesAvailable(context)
            com.prilerex.hivecore.Logger.i(Android.TAG, "isGooglePlayServicesAvailable : " + googleApi.getErrorString(state))
            // SUCCESS gives true. The five listed codes give false and may show a dialog. Any
            // other code gives false without a dialog.
            when (state) {
                ConnectionResult.SUCCESS -> {
                    result = true
                }
                ConnectionResult.SERVICE_MISSING,
                ConnectionResult.SERVICE_UPDATING,
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
                ConnectionResult.SERVICE_DISABLED,
                ConnectionResult.SERVICE_INVALID -> {
                    if (show) {
                        // The dialog needs an Activity: the context is used if it is one,
                        // otherwise HiveActivity.recentActivity if it has been initialized. With
                        // neither, no dialog is shown.
                        val activity: Activity? = when (context) {
                            is Activity -> {
                                context
                            }
                            else -> if (HiveActivity.isActivityInitialized()) {
                                HiveActivity.recentActivity
                            } else {
                                null
                            }
                        }

                        activity?.let {
                            googleApi.getErrorDialog(it, state, 11442)?.show()
                        }
                    }
                }
                else -> {

                }
            }
        } catch (ncdfe: NoClassDefFoundError) {
            // 설치 O -> 여기는 진입이 안되어야함
            // 설치 X -> 여기로 진입
            result = false
        } catch (e: Exception) {
            result = false
        }

        // Stays false whenever an exception was thrown, including NoClassDefFoundError when Play
        // services classes are absent.
        return result
    }
}
