/*
 * Reports device and locale facts from Android Build, Settings, Locale and system properties,
 * using HiveCoreInitProvider.initContext where a Context is needed. Country and language are
 * cached once they read as non-blank, while the other values are fetched again on every access.
 * Failed lookups are logged as warnings and give false or null instead of throwing. macAddress and
 * mdn only log and return null.
 */
package com.prilerex.hivecore

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.PermissionChecker
import com.prilerex.hivecore.Logger.LogType
import com.prilerex.hivecore.Logger.coreLog
import java.util.Locale

@Suppress("MemberVisibilityCanBePrivate")
object Platform {
    private var deviceCountry: String? = null
    private var deviceLanguage: String? = null


    val platform: String
        get() {
            return "A" // Android
        }

    /**
     * Returns false both when the permission is denied and when the check throws.
     */
    fun isGrantedPermission(permission: String): Boolean {
        var result = false
        try {
            result = (PermissionChecker.checkCallingOrSelfPermission(HiveCoreInitProvider.initContext, permission) == PackageManager.PERMISSION_GRANTED)
        } catch (e: Exception) {
            coreLog("[Platform] isGrantedPermission() Exception : $e", LogType.Warning)
        }
        return result
    }

    val androidId: String?
        get() {
            var androidId: String? = null
            try {
                // Stays null if the lookup throws.
                androidId = Settings.Secure.getString(HiveCoreInitProvider.initContext.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (e: Exception) {
                coreLog("[Platform] getAndroidId() Exception : $e", LogType.Warning)
            }
            return androidId
        }

    val deviceModel: String
        get() {
            return Build.MODEL
        }

    val osVersion: String
        get() {
            return Build.VERSION.RELEASE
        }


    val country: String?
        /** 국가 형식 대문자 */
        get() {
            // A blank value is not treated as cached, so an empty locale country is read again on
            // the next access.
            if (deviceCountry.isNullOrBlank()) {
                try {
                    // Locale.US is used so the current locale's case rules, such as Turkish dotted
                    // I, cannot change the result.
                    deviceCountry = Locale.getDefault().country.toUpperCase(Locale.US).also {
                        if (it.isBlank()) {
                            coreLog("[Platform] getCountry() Error : Country is Empty")
                        }
                    }
                } catch (e: Exception) {
                    coreLog("[Platform] getCountry() Exception : $e", LogType.Warning)
                }
            }
            return deviceCountry
        }


    val language: String?
        /** 언어 형식 소문자 */
        get() {
            if (deviceLanguage.isNullOrBlank()) {
                try {
                    deviceLanguage = Locale.getDefault().language.toLowerCase(Locale.US).also {
                        if (it.isBlank()) {
                            coreLog("[Platform] getLanguage() Error : Language is Empty")
                        }
                    }
                    // Java's Locale reports Indonesian under the legacy code "in", so it is mapped
                    // to "id".
                    if (deviceLanguage == "in") deviceLanguage = "id"
                } catch (e: Exception) {
                    coreLog("[Platform] getLanguage() Exception : $e", LogType.Warning)
                }
            }
            return deviceLanguage
        }

    val osAPILevel: Int
        get() {
            return Build.VERSION.SDK_INT
        }

    /**
     * Always null; the getter only logs.
     */
    val macAddress: String?
        get() {
            coreLog("[Platform] getMacAddress() default null")
            return null
        }


    /**
     * Always null despite the suppressed lint warnings; the getter only logs.
     */
    val mdn: String?
        @SuppressLint("MissingPermission", "HardwareIds")
        get() {
            coreLog("[Platform] getMdn() default null")
            return null
        }

    val cpuType: String
        /** cpu 유형 얻기 */
        get() {
            val os = System.getProperty("os.arch")
            var type = "unknown"
            if (os == null) return type

            // Order matters: "armeabi-v7" is tested before its substring "armeabi", and "86"
            // matches both "x86" and "x86_64", which both give "x86". "armv7l" gives "armv7", and
            // "armv8l" falls through to "unknown".
            if (os.contains("armeabi-v7")) {
                type = "armeabi-v7a"
            } else if (os.contains("armeabi")) {
                type = "armeabi"
            } else if (os.contains("86")) {
                type = "x86"
            } else if (os.contains("mips")) {
                type = "mips"
            } else if (os.contains("aarch64") || os.contains("arm64-v8a")) {
                type = "aarch64" // arm64-v8a
            } else if (os.contains("armv7")) {
                type = "armv7"
            }

            return type
        }

}
