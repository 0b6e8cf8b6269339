// Stand-in for Huawei HMS Core's Task (com.huawei.hmf:tasks), not served by Maven Central.
package com.huawei.hmf.tasks

import android.os.Handler
import android.os.Looper

/**
 * An already finished task: it holds either a result or an exception, and each listener added for
 * that outcome is called on the main thread.
 */
class Task<T> private constructor(private val result: T?, private val exception: Exception?) {

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        if (exception == null) {
            @Suppress("UNCHECKED_CAST")
            Handler(Looper.getMainLooper()).post { listener.onSuccess(result as T) }
        }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        exception?.let { Handler(Looper.getMainLooper()).post { listener.onFailure(it) } }
        return this
    }

    companion object {
        internal fun <T> succeeded(result: T) = Task(result, null)
        internal fun <T> failed(exception: Exception) = Task<T>(null, exception)
    }
}
