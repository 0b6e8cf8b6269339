package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import com.prilerex.hivecore.HiveContext
import com.prilerex.hivecore.HiveCoreInitProvider
import java.util.Locale

/**
 * Settings of the SDK's screens: theme, orientation and the v1 agreement switch.
 */
object Configuration {

    enum class HiveTheme(val value: String) {
        hiveLight("hiveLight"),
        hiveDark("hiveDark");

        /** The form sent to the servers as hive_theme. */
        val lowerCaseValue: String
            get() = value.lowercase(Locale.US)
    }

    enum class HiveOrientation(val value: String) {
        UNDEFINED("undefined"),
        ALL("all"),
        PORTRAIT("portrait"),
        LANDSCAPE("landscape");

        /**
         * The requested orientation for an SDK screen opened over [activity]. UNDEFINED keeps the
         * side the activity is on now.
         */
        fun getSystemScreenOrientation(activity: Activity): Int = when (this) {
            ALL -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
            PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            UNDEFINED -> if (Util.isPortrait(activity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        companion object {
            /** Matches the value ignoring case; anything else is UNDEFINED. */
            fun getEnum(value: String): HiveOrientation =
                values().firstOrNull { it.value.equals(value, ignoreCase = true) } ?: UNDEFINED
        }
    }

    var hiveTheme = HiveTheme.hiveLight

    var hiveOrientation = HiveOrientation.UNDEFINED

    /** hive_config's authV1Agreement; true unless the file or the API turns it off. */
    var authV1Agreement = true

    /** The SDK's resource context, or null before the SDK has any context. */
    val resourceContext: Context?
        get() = if (HiveCoreInitProvider.isInitContextInitialized) HiveContext.getResourceContext() else null
}
