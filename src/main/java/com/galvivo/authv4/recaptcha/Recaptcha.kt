/*
 * Obtains a cached handle configured from Configuration metadata, and uses it to request a token
 * for the "SIGNIN" action, reporting a result code through a callback. init reads the
 * "is_recaptcha" flag and then "recaptcha_site_key". Only when the flag is on and the key is not
 * blank does it make a main-thread call whose success callback fills the shared handle. getHandle
 * reuses that handle or runs init, and execute calls getHandle from an IO coroutine. close runs
 * whenever a HiveActivity is destroyed and clears the handle, so the next execute runs init again.
 */
package com.galvivo.authv4.recaptcha

import android.app.Activity
import com.google.android.gms.common.api.b
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Logger
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import r.d.a.d.f.c
import r.d.a.d.f.d
import r.d.a.d.f.f
import r.d.a.d.f.h
import r.d.a.d.j.e
import r.d.a.d.j.i

object Recaptcha {
    /**
     * Set only by init's success callback and cleared by close; null means the next getHandle call
     * runs init.
     */
    private var handle: f? = null

    /**
     * Runs on first access to Recaptcha, so the destroy listener is registered once.
     */
    init {
        HiveActivity.registerHiveActivityLifecycleListeners(object: OnActivityLifecycle() {
            override fun onDestroy(activity: Activity){
                close()
            }
        })
    }

    /**
     * Suspends for init when nothing is cached; null comes back when disabled, when the key is
     * blank or when the call fails.
     */
    suspend fun getHandle(): f? {
        return handle ?: init()
    }

    /**
     * The data string is returned whatever the ResultAPI value is; init treats a blank key as
     * disabled.
     */
    private suspend fun getRecaptchaSiteKey(): String {
        return suspendCancellableCoroutine { cancellableContinuation ->
            val listener = object : Configuration.GetMetaDataListener {
                override fun onGetMetaData(result: ResultAPI, data: String) {
                    Logger.d("[Recaptcha] recaptchaSiteKey: $data")
                    if (cancellableContinuation.isActive) {
                        cancellableContinuation.resume(data)
                    }
                }
            }
            Configuration.getMetaData("recaptcha_site_key", false, listener)
        }
    }

    private suspend fun isRecaptchaEnable(): Boolean {
        return suspendCancellableCoroutine { cancellableContinuation ->
            val listener = object : Configuration.GetMetaDataListener {
                override fun onGetMetaData(result: ResultAPI, data: String) {
                    Logger.d("[Recaptcha] isRecaptchaEnable: $data")

                    // Only these exact spellings count as enabled, so "True" or an empty string
                    // yield false.
                    val ret = when (data) {
                            "1", "true", "TRUE" -> true
                            "0", "false", "FALSE" -> false
                            else -> false
                        }
                    if (cancellableContinuation.isActive) {
                        cancellableContinuation.resume(ret)
                    }
                }
            }
            Configuration.getMetaData("is_recaptcha", false, listener)
        }
    }

    fun close() {
        handle?.let {
            // Cleared before the call so a later getHandle starts a fresh init; a failure of this
            // call is only logged.
            handle = null
            r.d.a.d.f.b.a(HiveActivity.recentActivity).a(it).apply {
                a(r.d.a.d.j.f<Boolean> {
                })
                a(e {
                    if (it is b) {
                        LoggerImpl.d("[Recaptcha] close failed: ${it.b()}")
                    } else {
                        LoggerImpl.w("[Recaptcha] close failed.")
                    }
                })
            }
        }
    }

    /**
     * Result codes: 0 with a non-empty token, -1 for an empty token, the code read from b on a b
     * failure, -2 for any other failure, and -3 when no handle was obtained.
     */
    fun execute(listener: (resultCode:Int, token:String?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val handle = getHandle()
            var resultExecute: i<h>? = null
            if (handle != null) {
                    // withContext returns the object the callbacks were attached to, so it is
                    // non-null whenever a handle exists, and -3 is reported only when getHandle
                    // returned null.
                    resultExecute = withContext(Dispatchers.Main) {
                    r.d.a.d.f.b.a(HiveActivity.recentActivity).a(handle, c(d("SIGNIN")))
                        .apply {
                            a(r.d.a.d.j.f<h> {
                                val result = it.V()
                                if (result.length > 0) {
                                    LoggerImpl.d("[Recaptcha] execute success.")
                                    listener(0, result)
                                } else {
                                    LoggerImpl.w("[Recaptcha] execute token is empty.")
                                    listener(-1, null)
                                }
                            })
                            a(e {
                                // Stays -2 when the failure is not a b, since no code can be read
                                // from it.
                                var ret = -2
                                if(it is b){
                                    ret = it.b()
                                }
                                LoggerImpl.w("[Recaptcha] execute failed: $ret")
                                listener(ret, null)
                            })
                        }
                }
            }
            // No recaptcha handle available (disabled, missing site key or init failure)
            if (null == resultExecute) {
                listener(-3, null)
            }
        }
    }

    /**
     * Each metadata read suspends until its callback fires, so the flag is known before the key is
     * requested.
     */
    suspend fun init(): f? {
        val isRecaptchaEnable = isRecaptchaEnable()
        val recaptchaSiteKey = getRecaptchaSiteKey()
        return suspendCancellableCoroutine { cancellableContinuation ->
            if (isRecaptchaEnable && recaptchaSiteKey.isNotBlank()) {
                CoroutineScope(Dispatchers.Main).launch {
                    r.d.a.d.f.b.a(HiveActivity.recentActivity).a(recaptchaSiteKey).apply {
                        a(r.d.a.d.j.f<f> {
                            LoggerImpl.d("[Recaptcha] init success.")
                            // Stored before resuming, so later getHandle calls skip init.
                            this@Recaptcha.handle = it
                            if (cancellableContinuation.isActive) {
                                cancellableContinuation.resume(it) {}
                            }
                        })
                        a(e {
                            var ret = -2
                            if (it is b) {
                                ret = it.b()
                            }
                            LoggerImpl.w("[Recaptcha] init failed: $ret")
                            if (cancellableContinuation.isActive) {
                                cancellableContinuation.resume(null) {}
                            }
                        })
                    }
                }
            } else {
                // Disabled or blank key: resumes with null at once without touching the activity.
                if (cancellableContinuation.isActive) {
                    cancellableContinuation.resume(null) {}
                }
                Unit
            }
        }
    }
}
