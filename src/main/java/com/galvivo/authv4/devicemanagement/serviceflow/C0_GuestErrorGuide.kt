/*
 * Shows a guest error screen, and any of its three buttons (confirm, cancel or close) reports to
 * the caller's listener and closes the screen.
 */
package com.galvivo.authv4.devicemanagement.serviceflow

import android.app.Activity
import android.os.Bundle

import com.galvivo.ui.devicemanagement.C0_GuestErrorGuideUi
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener

class C0_GuestErrorGuide(private val activity: Activity, private var listener: (() -> Unit)?) {
    /**
     * The listener is cleared after it runs, so any later call does nothing and the caller hears
     * back at most once.
     */
    fun callback() {
        listener?.invoke()
        listener = null
    }

    fun start() {
        C0_GuestErrorGuideUi(activity).run {
            this.show(object : OnBaseButtonListener {
                override fun onActive(summit: Bundle?) {
                    callback()
                    this@run.finish()
                }

                override fun onCancel() {
                    callback()
                    this@run.finish()
                }

                override fun onClose() {
                    callback()
                    this@run.finish()
                }
            })
        }
    }
}
