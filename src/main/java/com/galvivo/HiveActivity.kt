package com.galvivo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle
import com.prilerex.hivecore.HiveContext
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.ui.OnActivityLifecycle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The game forwards its Activity's callbacks here. The Activity of the last onCreate, onStart,
 * onRestart or onResume becomes the recent one, and every callback is passed on to the
 * registered listeners in the order they were registered.
 */
@SuppressLint("StaticFieldLeak")
object HiveActivity {
    private val listeners = CopyOnWriteArrayList<OnActivityLifecycle>()

    lateinit var recentActivity: Activity
        private set

    fun isActivityInitialized(): Boolean = ::recentActivity.isInitialized

    fun registerHiveActivityLifecycleListeners(listener: OnActivityLifecycle) {
        listeners.addIfAbsent(listener)
    }

    /**
     * Returns the context to pass to super.attachBaseContext, set to the locale of the SDK's
     * resource context. Before the SDK has any context, the given one is returned unchanged.
     */
    fun attachBaseContext(context: Context): Context =
        if (HiveCoreInitProvider.isInitContextInitialized) HiveContext.wrap(context, HiveContext.getSystemLocale()) else context

    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        recentActivity = activity
        listeners.forEach { it.onCreate(activity, savedInstanceState) }
    }

    fun onStart(activity: Activity) {
        recentActivity = activity
        listeners.forEach { it.onStart(activity) }
    }

    fun onRestart(activity: Activity) {
        recentActivity = activity
        listeners.forEach { it.onRestart(activity) }
    }

    fun onResume(activity: Activity) {
        recentActivity = activity
        listeners.forEach { it.onResume(activity) }
    }

    fun onPause(activity: Activity) {
        listeners.forEach { it.onPause(activity) }
    }

    fun onStop(activity: Activity) {
        listeners.forEach { it.onStop(activity) }
    }

    fun onDestroy(activity: Activity) {
        listeners.forEach { it.onDestroy(activity) }
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        listeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        listeners.forEach { it.onRequestPermissionsResult(activity, requestCode, permissions, grantResults) }
    }

    fun onNewIntent(activity: Activity, intent: Intent?) {
        listeners.forEach { it.onNewIntent(activity, intent) }
    }

    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        listeners.forEach { it.onConfigurationChanged(activity, newConfig) }
    }

    fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        listeners.forEach { it.onSaveInstanceState(activity, outState) }
    }

    fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        listeners.forEach { it.onRestoreInstanceState(activity, savedInstanceState, persistentState) }
    }

    fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        listeners.forEach { it.onWindowFocusChanged(activity, hasFocus) }
    }

    fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: Configuration) {
        listeners.forEach { it.onMultiWindowModeChanged(activity, isInMultiWindowMode, newConfig) }
    }

    /**
     * True when a listener handled the back press; the listeners after it are not asked. The game
     * calls its own super.onBackPressed only on false.
     */
    fun onBackPressed(): Boolean = listeners.any { it.onBackPressed() }
}
