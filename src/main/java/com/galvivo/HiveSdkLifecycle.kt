/*
 * Forwards Android activity callbacks and SDK lifecycle events to the auth, purchase, push,
 * promotion, analytics and social modules, implementing both the OnActivityLifecycle callbacks and
 * the HiveLifecycle listener. Activity callbacks pass the activity, intent or bundle to each
 * module in a fixed order. onNewIntent and onResume also route a URI from the intent's data or its
 * "action" extra into PromotionImpl. SDK events start analytics, promotion and push once setup or
 * initialization ends, and switch logged-in state on sign-in and sign-out. The only state kept
 * here is a flag that makes the process-wide crash handler install once.
 */
package com.galvivo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.os.Process
import com.facebook.k0
import com.prilerex.hivecore.HiveContext
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.MarketProviderAdapter
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import com.galvivo.social.provider.SocialV4ProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import unnamed.IAPV2Impl

@SuppressLint("StaticFieldLeak")
object HiveSdkLifecycle : OnActivityLifecycle(), HiveLifecycle.HiveLifecycleListener {
    /**
     * Set on the first onCreate so the default uncaught-exception handler is wrapped only once per
     * process; without it each new activity would wrap the previous wrapper, and one crash would
     * run the analytics pause once per layer.
     */
    private var crashHandlerInstalled = false

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        AuthImpl.onActivityResult(activity, requestCode, resultCode, data)
        IAPV2Impl.onActivityResult(activity, requestCode, resultCode, data)
        PlatformHelperImpl.onActivityResult(activity, requestCode, resultCode, data)
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
        //Auth V4
        AuthV4ProviderAdapter.onActivityResult(requestCode, resultCode, data)
        //Social V4
        SocialV4ProviderAdapter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        // HiveContext is updated only when the stored orientation differs from the new one, e.g.
        // stored portrait with landscape arriving triggers an update, while landscape to landscape
        // does not; promotion is told in every case.
        val currentOrientation = HiveContext.getResourceContext().resources.configuration.orientation
        val updateOrientation = newConfig.orientation
        if (currentOrientation != updateOrientation) {
            HiveContext.updateOrientation(updateOrientation)
        }
        PromotionImpl.onConfigurationChanged(activity, newConfig)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Util.setOnSystemUiVisibilityChangeListener(activity.window?.decorView)
        // The most recently created activity replaces any earlier one as this context.
        Configuration.context = activity
        PushImpl.onCreate(activity, savedInstanceState)
        //Auth V4
        AuthV4ProviderAdapter.onActivityCreated(activity, savedInstanceState)
        //Social V4
        SocialV4ProviderAdapter.onActivityCreated(activity, savedInstanceState)

        //App Crash Listener
        if (!crashHandlerInstalled) Thread.getDefaultUncaughtExceptionHandler().apply {
            // Inside apply, this is the default handler that was installed before, or null, so the
            // new lambda can hand the crash on to it.
            crashHandlerInstalled = true
            // Analytics gets a pause for the most recent activity before anything else runs; then
            // the previous handler takes the crash, or, when there was none, the stack trace is
            // printed and the process kills itself and exits.
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->

                AnalyticsImpl.onPause(HiveActivity.recentActivity)

                if (this != null) {
                    this.uncaughtException(thread, throwable)
                } else {
                    throwable.printStackTrace()
                    Process.killProcess(Process.myPid())
                    System.exit(0)
                }
            }
        }
    }

    override fun onDestroy(activity: Activity) {
        PushImpl.onDestroy(activity)
        IAPV2Impl.onDestroy(activity)
        //Auth V4
        AuthV4ProviderAdapter.onActivityDestroyed()
        //Social V4
        SocialV4ProviderAdapter.onActivityDestroyed()
    }

    /**
     * Starts analytics with the account's did and the configured analytics id, then promotion,
     * then push; unlike onSetupFinished there is no age-gate check before push starts.
     */
    override fun onInitializeFinished() {
        AnalyticsImpl.setTransferReadyState(true)
        val analyticsId = com.prilerex.hivecore.Configuration.analyticsId
        AnalyticsImpl.initialize(HiveLifecycle.account.did, analyticsId)

        //Promotion
        PromotionImpl.initialize()

        PushImpl.initialize(null, HiveLifecycle.recentHiveAccount)

    }

    override fun onMultiWindowModeChanged(
        activity: Activity,
        isInMultiWindowMode: Boolean,
        newConfig: android.content.res.Configuration
    ) {
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        //RemoteLogger
        RemoteLoggerV2.onNewIntent(activity, intent)
        // The data string takes priority over the "action" extra; a value that
        // PromotionImpl.processURI accepts is removed from the intent, while a rejected one is
        // left in place.
        if (intent?.dataString != null) {
            LoggerImpl.d("MainActivity", "onNewIntent::intent.getDataString : ${intent.dataString}")
            intent.dataString?.let {
                if (PromotionImpl.processURI(it)) {
                    intent.data = null
                }
            }
        } else if (intent?.getStringExtra("action") != null) {
            LoggerImpl.d(
                "MainActivity",
                "onNewIntent::intent.getStringExtra(\"action\") : ${intent.getStringExtra("action")}"
            )
            intent.getStringExtra("action")?.let {
                if (PromotionImpl.processURI(it)) {
                    intent.removeExtra("action")
                }
            }
        } else {
            LoggerImpl.d("MainActivity", "onNewIntent::intent has no value")
        }
        //Auth V4
        AuthV4ProviderAdapter.onActivityNewIntent(intent)
        //Social V4
        SocialV4ProviderAdapter.onActivityNewIntent(intent)

        PushImpl.onNewIntent(activity, intent)
    }

    /**
     * The crash handler in onCreate also calls this analytics pause, with the most recent
     * activity.
     */
    override fun onPause(activity: Activity) {
        AnalyticsImpl.onPause(activity)
        IAPV2Impl.onPause(activity)

        PushImpl.onPause(activity)
    }

    override fun onProcessUri(uri: String) {
        PromotionImpl.processURI(uri)
    }

    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        AuthImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
        PlatformHelperImpl.onRequestPermissionsResult(
            activity,
            requestCode,
            permissions,
            grantResults
        )
    }

    /**
     * Only the two auth modules drop their in-memory state on reset.
     */
    override fun onReset() {
        AuthImpl.memoryReset()
        AuthV4Impl.memoryReset()
    }

    override fun onRestart(activity: Activity) {
    }

    override fun onRestoreInstanceState(
        activity: Activity,
        savedInstanceState: Bundle?,
        persistentState: PersistableBundle?
    ) {
    }

    override fun onResume(activity: Activity) {
        AnalyticsImpl.onResume(activity)
        IAPV2Impl.onResume(activity)
        // The advertising id is requested from the Google Play market adapter on every resume; if
        // getInstance returns null, nothing is requested, otherwise the callback passes the id and
        // flag on to Android.updateAdvertisingId.
        MarketProviderAdapter.getInstance(MarketProviderAdapter.ProviderType.GOOGLE_PLAY)
            ?.getAdvertisingClientInfo(activity) { id, ltuEnable ->
                Android.updateAdvertisingId(id, ltuEnable)
            }
        //Auth V4
        AuthV4ProviderAdapter.onActivityResumed(activity)
        //Social v4
        SocialV4ProviderAdapter.onActivityResumed(activity)
        PushImpl.onResume(activity)
        PromotionImpl.onResume(activity)

        RemoteLoggerV2.onResume(activity)

        // Same routing as onNewIntent, but on the activity's current intent; clearing an accepted
        // URI stops later resumes of the same activity from handing it to processURI again.
        if (activity.intent?.dataString != null) {
            LoggerImpl.d("MainActivity", "onResume::intent.getDataString : ${activity.intent?.dataString}")
            activity.intent?.dataString?.let {
                if (PromotionImpl.processURI(it)) {
                    activity.intent!!.data = null
                }
            }
        } else if (activity.intent?.getStringExtra("action") != null) {
            LoggerImpl.d("MainActivity", "onResume::intent.getStringExtra(\"action\") :${activity.intent?.getStringExtra("action")}")
            activity.intent?.getStringExtra("action")?.let {
                if (PromotionImpl.processURI(it)) {
                    activity.intent!!.removeExtra("action")
                }
            }
        } else {
            LoggerImpl.d("MainActivity", "onResume::intent has no value")
        }
    }

    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        //Auth V4
        AuthV4ProviderAdapter.onActivitySaveInstanceState(outState)
        //Social V4
        SocialV4ProviderAdapter.onActivitySaveInstanceState(outState)
    }

    override fun onSetupFinished() {
        // U13 case pass through facebook set
        if (ConfigurationImpl.getAgeGateU13()) {
            AnalyticsImpl.setAgeGateU13()
        }else{
            if (runCatching {
                    Class.forName("com.facebook.k0")
                }.isSuccess) {
                if (!k0.g())
                    k0.m(true)
                if (!k0.b())
                    k0.k(true)
            }
        }

        AnalyticsImpl.setTransferReadyState(true)
        val analyticsId = com.prilerex.hivecore.Configuration.analyticsId
        AnalyticsImpl.initialize(HiveLifecycle.account.did, analyticsId)
        //Promotion
        PromotionImpl.initialize()

        // Push starts unless the age gate reports U13 for the device-token id passed here, so a
        // U13 result leaves push uninitialized while analytics and promotion still start.
        if(!ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN))
            PushImpl.initialize(null, HiveLifecycle.recentHiveAccount)
    }

    /**
     * The analytics user id prefers a non-blank vid and falls back to uid: vid "" with uid "42"
     * gives "42", and when both are null or blank, setCustomUserId is not called at all.
     */
    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
        PushImpl.onLogin()
        PromotionImpl.setLoggedIn(true)
        PromotionImpl.requestNavigation()

        (hiveAccount.vid?.takeIf { it.isNotBlank() } ?: hiveAccount.uid?.takeIf { it.isNotBlank() })?.let(AnalyticsImpl::setCustomUserId)

        //Concurrent Users Add
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.LOGIN)
        // Concurrent-user logging starts after the LOGIN funnel log is sent, and onSignOut stops
        // it.
        AnalyticsImpl.activateConCurrentUserLog()
    }

    override fun onSignOut() {
        PushImpl.onLogout()
        PromotionImpl.setLoggedIn(false)
        // Clears the user id that onSignIn set.
        AnalyticsImpl.setCustomUserId(null)

        AnalyticsImpl.deactivateConcurrentUserLog()
    }

    override fun onStart(activity: Activity) {
        AuthImpl.onStart(activity)
        AuthV4Impl.onStart(activity)
        //Auth V4
        AuthV4ProviderAdapter.onActivityStarted()
        //Social V4
        SocialV4ProviderAdapter.onActivityStarted()
        PushImpl.onStart(activity)
    }

    /**
     * Mirrors onStart, calling the same modules in the same order.
     */
    override fun onStop(activity: Activity) {
        AuthImpl.onStop(activity)
        AuthV4Impl.onStop(activity)
        //Auth V4
        AuthV4ProviderAdapter.onActivityStopped()
        //Social V4
        SocialV4ProviderAdapter.onActivityStopped()
        PushImpl.onStop(activity)
    }

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
    }
}
