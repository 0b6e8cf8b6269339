/*
 * Drives a device management screen shown in a separate activity. show() stores the listener,
 * marks the UI as showing and launches HiveUiActivity with this object as its lifecycle handler.
 * onCreate then inflates the layout, binds the close, active and cancel buttons, and calls
 * refresh() to style the active button from isActive. Button presses and back presses are posted
 * to the main looper and go to the listener, or finish the activity when there is none.
 * launchActivity is set only between onCreate and onDestroy, so finish() and refresh() do nothing
 * outside that window.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.prilerex.hivecore.Logger
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

abstract class A0_BaseDeviceManagementUi(private val parentActivity: Activity,
                                         private val layoutResId: Int): OnActivityLifecycle() {

    /**
     * The activity hosting this UI
     */
    protected var launchActivity: Activity? = null

    /**
     * The close button on the top of layout
     */
    protected var closeButton: AppCompatImageView? = null

    /**
     * The active button on the bottom of layout
     */
    protected var activeButton: TextView? = null

    /**
     * The cancel button on the bottom of layout
     */
    protected var cancelButton: TextView? = null

    /**
     * Whether to show UI or not
     */
    var isShowing: Boolean = false
        /**
         * Set true by both show() and onCreate, and cleared in onDestroy; while it is true, show()
         * does nothing.
         */
        protected set

    /**
     * Whether the active button is enabled or not
     */
    var isActive: Boolean = false
        /**
         * Seeded from the button's enabled state in onCreate; subclasses change it and then call
         * refresh() to restyle the button.
         */
        protected set

    /**
     * Custom Listener
     */
    protected open var listener: OnBaseButtonListener? = null

    /**
     * For logging
     */
    protected val tag = this::class.java.simpleName

    /**
     * Finishes the launch activity
     */
    open fun finish() {
        // Does nothing before onCreate or after onDestroy, because launchActivity is null then.
        launchActivity?.finish()
    }

    /**
     * Action of activeButton
     */
    open fun onActive() {
        Handler(Looper.getMainLooper()).post {
            // The listener is read when the posted block runs, not when the button is pressed;
            // with no listener the screen simply finishes.
            val listener = this.listener ?: run { finish(); return@post }
            listener.onActive()
        }
    }

    /**
     * Action of onBackPressed
     */
    override fun onBackPressed(): Boolean {
        Logger.d("[DeviceManagement] $tag - onBackPressed()")

        // Back goes through the same path as the cancel button, so a listener sees it as onCancel.
        onCancel()

        return true
    }

    /**
     * Action of cancelButton
     */
    open fun onCancel() {
        Handler(Looper.getMainLooper()).post {
            val listener = this.listener ?: run { finish(); return@post }
            listener.onCancel()
        }
    }

    /**
     * Action of closeButton
     */
    open fun onClose() {
        Handler(Looper.getMainLooper()).post {
            val listener = this.listener ?: run { finish(); return@post }
            listener.onClose()
        }
    }

    /**
     * Action of onConfigurationChanged
     */
    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        Logger.d("[DeviceManagement] $tag - onConfigurationChanged()")

        // Recreating reloads the layout for the new configuration; onDestroy skips onClose when a
        // HiveUiActivity reports the recreation.
        activity.recreate()
    }

    /**
     * Action of onCreate
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d("[DeviceManagement] $tag - onCreate()")
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            // Lets vector drawables load from resources on API 20 and below.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        launchActivity = activity
        isShowing = true

        // The layout must use the button ids below; a missing view or a view of the wrong type
        // becomes null through as? and is skipped.
        activity.setContentView(layoutResId)

        if (activity is HiveUiActivity) {
            activity.setFullScreen()
        }

        /**
         * Close button
         */
        closeButton = activity.findViewById(R.id.hive_device_management_button_close) as? AppCompatImageView

        closeButton?.apply {
            this.setVisibleEffect(fromAlpha = 1.0F, toAlpha = 0.8F) {
                Logger.d("[DeviceManagement] ${this.tag} - closeButton()")

                onClose()
            }
        }

        /**
         * Active button
         */
        activeButton = activity.findViewById(R.id.hive_device_management_active_button) as? TextView

        activeButton?.apply {
            // Seeding from the layout keeps the button's initial enabled state through the
            // refresh() at the end of onCreate.
            this@A0_BaseDeviceManagementUi.isActive = this.isEnabled

            this.setTouchEffect {
                Logger.d("[DeviceManagement] ${this.tag} - activeButton()")

                onActive()
            }
        }

        /**
         * Cancel button
         */
        cancelButton = activity.findViewById(R.id.hive_device_management_cancel_button) as? TextView

        cancelButton?.apply {
            // The pressed background is white at alpha 117 of 255.
            this.setTouchEffect(backgroundColor = Color.argb(117, 255, 255, 255)) {
                Logger.d("[DeviceManagement] ${this.tag} - cancelButton()")

                onCancel()
            }
        }

        // This runs after isShowing and launchActivity are set; otherwise refresh() would only log
        // "not showing".
        refresh()
    }

    /**
     * Action of onDestroy
     */
    override fun onDestroy(activity: Activity) {
        Logger.d("[DeviceManagement] $tag - onDestroy()")

        var isRecreate = false

        if (activity is HiveUiActivity) {
            // Only a HiveUiActivity host can report a recreation; for any other host, isRecreate
            // stays false.
            isRecreate = activity.isRecreate()
        }

        // -- If activity is destroyed without finish() and is not being recreated, call onClose()
        if (!this@A0_BaseDeviceManagementUi.isCalledFinish && !isRecreate) {
            onClose()
        }

        isShowing = false

        // Clearing the reference lets a later show() launch the screen again and stops finish()
        // and refresh() from touching a destroyed activity.
        launchActivity = null
    }

    /**
     * Refreshes the activeButton according to whether it is enabled or disabled
     */
    open fun refresh()  {
        Logger.d("[DeviceManagement] $tag - refresh()")

        // Between show() and onCreate, isShowing is already true but launchActivity is still null,
        // so nothing is styled yet.
        if (isShowing) {
            launchActivity?.let { activity ->
                activity.runOnUiThread {
                    if (this@A0_BaseDeviceManagementUi.isActive) {
                        activeButton?.apply {
                            this.isEnabled = true

                            // The drawable and text colour come from theme attributes, so each
                            // theme can style the enabled and disabled states differently.
                            this.background = ContextCompat.getDrawable(activity, TypedValue().let {
                                activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonActive, it, true)
                                it.resourceId
                            })

                            this.setTextColor(ContextCompat.getColor(activity, TypedValue().let {
                                activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorActive, it, true)
                                it.resourceId
                            }))
                        }
                    }
                    else {
                        activeButton?.apply {
                            this.isEnabled = false

                            this.background = ContextCompat.getDrawable(activity, TypedValue().let {
                                activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonInActive, it, true)
                                it.resourceId
                            })

                            this.setTextColor(ContextCompat.getColor(activity, TypedValue().let {
                                activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorInActive, it, true)
                                it.resourceId
                            }))
                        }
                    }
                }
            }
        }
        else {
            Logger.d("[DeviceManagement] $tag - refresh, is not showing")
        }
    }

    /**
     * A method to display UI, launched through HiveUiActivity.
     */
    open fun show(listener: OnBaseButtonListener? = null) {
        Logger.d("[DeviceManagement] $tag - show()")

        // Guards against launching a second activity while one is showing or starting.
        if (!isShowing) {
            this.listener = listener

            // The current system orientation is passed to HiveUiActivity as an intent extra.
            val systemScreenOrientation = com.galvivo.ui.Configuration.hiveOrientation.getSystemScreenOrientation(parentActivity)

            val intent = Intent().apply {
                this.putExtra("hive_ui_activity_orientation", systemScreenOrientation)
            }

            // Set before launching so that repeated show() calls made before onCreate runs are
            // ignored.
            isShowing = true

            // This object is passed as the lifecycle handler, so the hosting activity's callbacks
            // reach onCreate, onDestroy and the other overrides here.
            HiveUiActivity.launch(parentActivity, intent, this)
        }
    }
}
