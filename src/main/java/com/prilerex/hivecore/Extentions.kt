package com.prilerex.hivecore

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build

//Activity의 현재 Configuration으로 리소스용 Context를 생성하여 반환
fun Activity.getResourceContext(): Context {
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
