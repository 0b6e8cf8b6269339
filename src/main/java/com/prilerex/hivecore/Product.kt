/*
 * Reads facts about the host app from HiveCoreInitProvider.initContext, mostly through
 * PackageManager lookups of the app's own package name. Most getters catch any exception, log a
 * warning through Logger.coreLog and return a fallback (null or -1) instead of throwing.
 * getApplicationName has no such guard, and isFacebookCloudBuild only probes the classpath.
 */
package com.prilerex.hivecore

import android.content.pm.PackageManager

object Product {
  fun getAppIdentifier(): String? {
    try {
      return HiveCoreInitProvider.initContext
          .packageManager
          .getApplicationInfo(
              HiveCoreInitProvider.initContext.packageName,
              PackageManager.GET_META_DATA,
          )
          .packageName
    } catch (e: Exception) {
      Logger.coreLog("[Product] getAppIdentifier() e: ${e.message}", Logger.LogType.Warning)
    }
    return null
  }

  /**
   * -1 is returned only when the lookup throws, so callers can tell a failure from a real version
   * code.
   */
  fun getAppVersionCode(): Int {
    try {
      return HiveCoreInitProvider.initContext
          .packageManager
          .getPackageInfo(HiveCoreInitProvider.initContext.packageName, 0)
          .versionCode
    } catch (e: Exception) {
      Logger.coreLog("[Product] getAppVersionCode() e: ${e.message}", Logger.LogType.Warning)
    }
    return -1
  }

  fun getApplicationName(): String {
    // labelRes is 0 when the label is not a string resource; an empty string is then returned
    // rather than any literal label.
    val labelResId = HiveCoreInitProvider.initContext.applicationInfo.labelRes
    return if (labelResId == 0) "" else HiveCoreInitProvider.initContext.getString(labelResId)
  }

  fun getBuildVersion(): String? {
    try {
      return HiveCoreInitProvider.initContext
          .packageManager
          .getPackageInfo(HiveCoreInitProvider.initContext.packageName, 0)
          .versionName
    } catch (e: Exception) {
      Logger.coreLog("[Product] getBuildVersion() e: ${e.message}", Logger.LogType.Warning)
    }
    return null
  }

  fun getValue(name: String): String? {
    try {
      return HiveCoreInitProvider.initContext
          .packageManager
          .getApplicationInfo(
              HiveCoreInitProvider.initContext.packageName,
              PackageManager.GET_META_DATA,
          )
          .metaData
          .getString(name)
    } catch (e: Exception) {
      Logger.coreLog("[Product] getValue(name: $name) e: ${e.message}", Logger.LogType.Warning)
    }
    return null
  }

  fun isFacebookCloudBuild(): Boolean {
    // True exactly when the named class can be loaded; Property uses this to choose its key
    // source.
    return runCatching {
          Class.forName("com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler")
        }
        .isSuccess
  }
}
