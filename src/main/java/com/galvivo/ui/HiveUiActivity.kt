package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.view.WindowManager
import com.prilerex.hivecore.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Host Activity of the SDK's screens. A caller launches it with an [OnActivityLifecycle], which
 * receives every callback of this Activity and builds the screen in onCreate; the lifecycle
 * outlives a configuration recreate and is dropped once the Activity is finished.
 *
 * Extras: "hive_ui_activity_orientation" (a requested orientation) and
 * "hive_ui_clear_background" (true: fully transparent window, the screen draws its own backdrop;
 * otherwise the game behind is dimmed).
 */
class HiveUiActivity : Activity() {

    private var lifecycle: OnActivityLifecycle? = null
    private var isRecreating = false

    /** True while this instance is destroyed only to be created again for a new configuration. */
    fun isRecreate(): Boolean = isRecreating || isChangingConfigurations

    /** Hides the status and navigation bars, keeping them hidden, and draws under a cutout. */
    fun setFullScreen() {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        Util.setOnSystemUiVisibilityChangeListener(window.decorView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (intent.hasExtra(EXTRA_ORIENTATION)) {
            requestedOrientation = intent.getIntExtra(EXTRA_ORIENTATION, requestedOrientation)
        }
        theme.applyStyle(Resource.getHiveStyleId(this), true)
        super.onCreate(savedInstanceState)

        if (intent.getBooleanExtra(EXTRA_CLEAR_BACKGROUND, false)) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            window.setBackgroundDrawable(ColorDrawable(DIM_COLOR))
        }

        val key = intent.getIntExtra(EXTRA_KEY, 0)
        val lifecycle = lifecycles[key]
        this.lifecycle = lifecycle
        if (lifecycle == null) {
            // The process was restarted since the launch, so nobody waits for this screen.
            Logger.w("[HiveUiActivity] no lifecycle for key $key, finish.")
            super.finish()
            return
        }
        lifecycle.isCalledFinish = false
        lifecycle.onCreate(this, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        lifecycle?.onStart(this)
    }

    override fun onRestart() {
        super.onRestart()
        lifecycle?.onRestart(this)
    }

    override fun onResume() {
        super.onResume()
        lifecycle?.onResume(this)
    }

    override fun onPause() {
        lifecycle?.onPause(this)
        super.onPause()
    }

    override fun onStop() {
        lifecycle?.onStop(this)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycle?.onDestroy(this)
        if (!isRecreate()) {
            lifecycles.remove(intent.getIntExtra(EXTRA_KEY, 0))
        }
        lifecycle = null
        super.onDestroy()
    }

    override fun finish() {
        lifecycle?.isCalledFinish = true
        super.finish()
    }

    override fun recreate() {
        isRecreating = true
        super.recreate()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        lifecycle?.onSaveInstanceState(this, outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        lifecycle?.onRestoreInstanceState(this, savedInstanceState, null)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        if (savedInstanceState != null) super.onRestoreInstanceState(savedInstanceState)
        lifecycle?.onRestoreInstanceState(this, savedInstanceState, persistentState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        lifecycle?.onConfigurationChanged(this, newConfig)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        lifecycle?.onNewIntent(this, intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        lifecycle?.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        lifecycle?.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        lifecycle?.onMultiWindowModeChanged(this, isInMultiWindowMode, newConfig)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        lifecycle?.onWindowFocusChanged(this, hasFocus)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A lifecycle that handles the key keeps the screen open; otherwise the screen closes.
        if (lifecycle?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    companion object {
        private const val EXTRA_KEY = "hive_ui_activity_key"
        private const val EXTRA_ORIENTATION = "hive_ui_activity_orientation"
        private const val EXTRA_CLEAR_BACKGROUND = "hive_ui_clear_background"
        private val DIM_COLOR = Color.argb(153, 0, 0, 0)

        private val nextKey = AtomicInteger(1)
        private val lifecycles = ConcurrentHashMap<Int, OnActivityLifecycle>()

        private fun register(callback: OnActivityLifecycle): Int =
            nextKey.getAndIncrement().also { lifecycles[it] = callback }

        private fun uiIntent(activity: Activity, intent: Intent?, key: Int): Intent =
            (if (intent != null) Intent(intent) else Intent())
                .setClass(activity, HiveUiActivity::class.java)
                .putExtra(EXTRA_KEY, key)

        fun launch(activity: Activity, callback: OnActivityLifecycle) {
            launch(activity, null, callback)
        }

        /** Opens a HiveUiActivity over [activity] with the extras of [intent], driven by [callback]. */
        fun launch(activity: Activity, intent: Intent?, callback: OnActivityLifecycle) {
            activity.startActivity(uiIntent(activity, intent, register(callback)))
        }

        /** Like launch, started with startActivityForResult so [activity] gets its answer. */
        fun launchForResult(activity: Activity, intent: Intent?, requestCode: Int, callback: OnActivityLifecycle) {
            activity.startActivityForResult(uiIntent(activity, intent, register(callback)), requestCode)
        }
    }
}
