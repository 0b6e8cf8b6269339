/*
 * Carries one URL request, its optional listener, and the handler for callbacks (main looper by
 * default).
 */
package com.galvivo.ui.cache

import android.os.Handler
import android.os.Looper

data class HiveResourceRequestData(val handler: Handler = Handler(Looper.getMainLooper()), val url: String, val listener: HiveResourceLoadingListener?)
