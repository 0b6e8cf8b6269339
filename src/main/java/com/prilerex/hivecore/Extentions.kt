/*
 * Adds Android and JSON helpers: a resource Context built from an Activity's configuration,
 * activity launches that log and report failures instead of throwing, and JSONObject puts that
 * skip null values and add the common app, device and game fields.
 */
package com.prilerex.hivecore

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import org.json.JSONObject

//Activity의 현재 Configuration으로 리소스용 Context를 생성하여 반환
fun Activity.getResourceContext(): Context {
    // Below API 17 the copied configuration is pushed into the activity's own resources, and the
    // activity itself is returned.
    var resourceContext: Context = this
    val resourceConfig = Configuration(this.resources.configuration)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        resourceContext = createConfigurationContext(resourceConfig)
    } else {
        resources.updateConfiguration(resourceConfig, resources.displayMetrics)
    }
    return resourceContext
}

fun Context.startActivityCatching(intent: Intent, onFailure: ((Throwable) -> Unit)? = null) {
    // runCatching catches any Throwable, e.g. when no activity matches the intent; it is logged as
    // a warning and then passed to onFailure if one was given.
    runCatching { startActivity(intent) }.exceptionOrNull()?.let { e ->
        Logger.coreLog("startActivityCatching exception: $e", Logger.LogType.Warning)
        onFailure?.invoke(e)
    }
}

fun Activity.startActivityForResultCatching(intent: Intent, requestCode: Int, onFailure: ((Throwable) -> Unit)? = null) {
    runCatching { startActivityForResult(intent, requestCode) }.exceptionOrNull()?.let { e ->
        Logger.coreLog("startActivityForResultCatching exception: $e", Logger.LogType.Warning)
        onFailure?.invoke(e)
    }
}

/**
 * Puts the value under the key's name; a null value is left out.
 */
fun JSONObject.put(key: HiveKeys, value: Any?): JSONObject = putCheck(key.value, value)

/**
 * Puts the value unless it is null.
 */
fun JSONObject.putCheck(name: String, value: Any?): JSONObject = apply { if (value != null) put(name, value) }

/**
 * Adds the common identifiers (CI) of this app, device and game.
 */
fun JSONObject.putCI(): JSONObject = apply {
    // Fully qualified because android.content.res.Configuration is imported in this file; putCheck
    // leaves out any field that is null.
    with(com.prilerex.hivecore.Configuration) {
        put(HiveKeys.KEY_appid, appId)
        put(HiveKeys.KEY_sdk_version, sdkVersion)
        put(HiveKeys.KEY_game_language, gameLanguage)
        put(HiveKeys.KEY_hive_country, hiveCountry)
        put(HiveKeys.KEY_server_id, serverId)
    }
    put(HiveKeys.KEY_platform, Platform.platform)
    put(HiveKeys.KEY_os_version, Platform.osVersion)
    put(HiveKeys.KEY_device_model, Platform.deviceModel)
}
