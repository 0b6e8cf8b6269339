// Stand-in for the VK SDK VKUtil.
package com.vk.sdk.util

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

object VKUtil {
    /** The SHA-1 fingerprints of the package's signing certificates; one null entry without any. */
    @JvmStatic
    fun getCertificateFingerprint(context: Context, packageName: String): Array<String?> {
        @Suppress("DEPRECATION")
        val signatures = try {
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        if (signatures.isNullOrEmpty()) return arrayOf(null)
        return signatures.map { signature ->
            MessageDigest.getInstance("SHA-1").digest(signature.toByteArray()).joinToString("") { "%02X".format(it) }
        }.toTypedArray()
    }
}
