// Stand-in for the Play services Task (shrunk name r.d.a.d.j.i): an already completed task.
package r.d.a.d.j

/**
 * A finished task: it holds a result or the exception it failed with. Listeners added later run at
 * once, on the calling thread.
 */
class i<T> private constructor(private val result: T?, private val exception: Exception?) {

    /** Whether the task succeeded. */
    fun e(): Boolean = exception == null

    /** The result; null for a failed task. */
    fun b(): T? = result

    /** The failure; null for a successful task. */
    fun a(): Exception? = exception

    /** Runs the listener with the result when the task succeeded. */
    fun a(listener: f<T>): i<T> {
        @Suppress("UNCHECKED_CAST")
        if (exception == null) listener.a(result as T)
        return this
    }

    /** Runs the listener with the failure when the task failed. */
    fun a(listener: e): i<T> {
        exception?.let { listener.a(it) }
        return this
    }

    /** Runs the listener with this task, whatever its outcome. */
    fun a(listener: (i<T>) -> Unit): i<T> {
        listener(this)
        return this
    }

    companion object {
        internal fun <T> succeeded(result: T): i<T> = i(result, null)

        internal fun <T> failed(exception: Exception): i<T> = i(null, exception)
    }
}
