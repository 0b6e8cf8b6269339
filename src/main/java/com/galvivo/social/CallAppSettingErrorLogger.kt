/*
 * Callback that prints each received throwable's stack trace to standard error.
 */
package com.galvivo.social

internal object CallAppSettingErrorLogger : Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {
        it.printStackTrace()
    }
}
