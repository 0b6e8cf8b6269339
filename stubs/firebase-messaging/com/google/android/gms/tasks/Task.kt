// Stand-in for Play services' Task API (com.google.android.gms:play-services-tasks), not served by Maven Central; only what the FCM stand-in returns.
package com.google.android.gms.tasks

/** A task that is already finished, with either a result or an exception. */
open class Task<T> internal constructor(private val value: T?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    /** The result; throws like the real task when the task failed. */
    val result: T?
        get() {
            exception?.let { throw RuntimeExecutionException(it) }
            return value
        }

    /** Runs the listener at once, since the task is already complete. */
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }

    companion object {
        @JvmStatic
        fun <T> forResult(value: T): Task<T> = Task(value, null)
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)
