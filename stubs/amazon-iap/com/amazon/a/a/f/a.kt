// Stand-in for the Amazon Appstore SDK's activity tracker (shrunk name com.amazon.a.a.f.a), not served by Maven Central.
package com.amazon.a.a.f

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Remembers the activity the SDK would show its screens over.
 */
class a private constructor() {
    private var current: WeakReference<Activity>? = null

    fun onActivityStarted(activity: Activity) {
        current = WeakReference(activity)
    }

    fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
    }

    companion object {
        private val instance = a()

        /** getInstance */
        @JvmStatic
        fun a(): a = instance
    }
}
