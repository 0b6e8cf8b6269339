// Stand-in for the Play in-app review library: its ReviewManagerFactory, under the shrunk name the code calls (b.a).
package com.google.android.play.core.review

import android.content.Context

object b {
    @JvmStatic
    fun a(context: Context): ReviewManager = ReviewManager()
}
