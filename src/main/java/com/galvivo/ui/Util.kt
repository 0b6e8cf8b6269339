/*
 * Groups static UI helpers: immersive system-UI flags, tablet and orientation checks, screen size
 * measurement, display-cutout padding, unit and resource lookups, and routing of promotion-news
 * schemes to NewsV2Activity. The flag helpers share the systemUI override. The scheme path is
 * setStandAloneSchemeEvent, then NewsV2Activity.schemeEventFunc, then
 * processStandAlonePromotionNewsScheme, then handleStandAloneNewsNativeScheme.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import com.prilerex.hivecore.Logger
import com.galvivo.ui.promotion.news.NewsV2Activity

object Util {
    /**
     * A nonzero value replaces the computed immersive flags entirely. Zero means use the defaults.
     */
    var systemUI = 0

    private fun getHiveUiFlags(): Int {
        //SYSTEM_UI_FLAG_LAYOUT_STABLE
        var uiflags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or

                //SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or

                //SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or

                //SYSTEM_UI_FLAG_HIDE_NAVIGATION
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or

                //SYSTEM_UI_FLAG_FULLSCREEN
                View.SYSTEM_UI_FLAG_FULLSCREEN

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiflags = uiflags or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        if(systemUI != 0) {
            uiflags = systemUI
        }
        return uiflags
    }

    fun isTable(context: Context) : Boolean {
        // The bool resource must exist in the app package: getIdentifier returns 0 otherwise, and
        // getBoolean(0) then throws.
        val id = context.resources.getIdentifier("com_galvivo_sdk_ui_is_tablet", "bool", context.packageName)
        return context.resources.getBoolean(id)
    }

    fun isMobile(context: Context) : Boolean {
        return !isTable(context)
    }

    fun getScreenSize(activity: Activity): Point {
        val displaySize = Point()
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = activity.windowManager.currentWindowMetrics
            // On API 30+, navigation-bar and cutout insets are subtracted from the window bounds.
            // For example, bounds of 1080x2400 with a top inset of 80 and a bottom inset of 126
            // give 1080x2194.
            val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars()
                        or WindowInsets.Type.displayCutout()
            )
            val insetsWidth = insets.right + insets.left
            val insetsHeight = insets.top + insets.bottom
            val bounds = metrics.bounds
            val width = bounds.width() - insetsWidth
            val height = bounds.height() - insetsHeight
            displaySize.x = width
            displaySize.y = height

            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                val orientationState = activity.resources.configuration.orientation
                // If the configured orientation contradicts the measured shape, x and y are
                // swapped. So a landscape configuration measured as 1080x2194 is reported as
                // 2194x1080.
                if (orientationState == Configuration.ORIENTATION_LANDSCAPE && height >= width || orientationState == Configuration.ORIENTATION_PORTRAIT && width >= height) {
                    displaySize.x = height
                    displaySize.y = width
                }
            }
        } else {
            @Suppress("DEPRECATION")
            (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(
                displaySize
            )
        }

        return displaySize
    }

    fun isLandscape(activity: Activity): Boolean {
        return !isPortrait(activity)
    }

    fun isPortrait(activity: Activity): Boolean {
        return Util.getScreenSize(activity).let {
            // The screen must be strictly taller than wide, so a square screen counts as
            // landscape.
            it.y > it.x
        }
    }


    fun setDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The black background fills the padded-off cutout area. It is set even when no cutout
            // exists.
            rootView.setBackgroundColor(Color.BLACK)

            try {
                // rootWindowInsets is null while the view is detached; the resulting exception is
                // caught and logged below.
                val displayCutout = rootView.rootWindowInsets.displayCutout ?: return

                rootView.setPadding(displayCutout.safeInsetLeft, displayCutout.safeInsetTop, displayCutout.safeInsetRight, displayCutout.safeInsetBottom)
            } catch (e: Exception) {
                Logger.w("[Util] setDisplayCutoutNever() \ne: ${e.message}")
            }
        }
    }

    fun setOnDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Padding is reapplied on every insets dispatch, and the insets are passed on
            // unconsumed.
            rootView.setOnApplyWindowInsetsListener { v, insets ->
                setDisplayCutoutNever(v)
                insets
            }
        }
    }

    fun setOnSystemUiVisibilityChangeListener(rootView: View?) {
        if (rootView == null) {
            return
        }

        setSystemUiVisibility(rootView)

        // Whenever the reported visibility differs from the expected flags, they are reapplied,
        // which keeps the UI immersive after the system changes it.
        rootView.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility != getHiveUiFlags()) {
                setSystemUiVisibility(rootView)
            }
        }
    }

    fun setSystemUiVisibility(rootView: View?) {
        if (rootView == null) {
            return
        }

        rootView.systemUiVisibility = getHiveUiFlags()
    }

    /**
     * @param context
     * @param dp
     * @return pixel
     */
    fun convertDpToPx(context: Context, dp: Float): Float {
        // Pixels equal dp times display density, so 16 dp at density 2.75 gives 44 px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        )
    }

    fun getFloat(context: Context, name: String): Float {
        val identifier = context.resources.getIdentifier(name, "dimen", context.packageName)
        val value = TypedValue()
        // The dimen is looked up by name and read as a raw float. Passing true resolves references
        // to other resources.
        context.resources.getValue(identifier, value, true)
        return value.float
    }

    private fun handleStandAloneNewsNativeScheme(scheme: Scheme) : Boolean {
        var isResult = false

        // Only the "windowopen" host is handled. The result is true even when no NewsV2Activity
        // instance exists and nothing is added.
        if (scheme.host == "windowopen") {
            NewsV2Activity.instance?.addView(scheme)
            isResult = true
        }

        return isResult
    }

    fun setStandAloneSchemeEvent() {
        // Must run before NewsV2Activity calls schemeEventFunc, otherwise schemes are not routed
        // here.
        NewsV2Activity.schemeEventFunc = { scheme ->
            processStandAlonePromotionNewsScheme(scheme)
        }
    }

    /**
     * Stand Alone Promotion News Scheme 처리
     *
     * @param scheme: Scheme
     * @return boolean
     */
    fun processStandAlonePromotionNewsScheme(scheme: Scheme): Boolean {
        return if ((scheme.scheme == "hivepromotion" || scheme.scheme == "c2smercury") && NewsV2Activity.isShow) {
            handleStandAloneNewsNativeScheme(scheme)
        } else {
            false
        }
    }
}
