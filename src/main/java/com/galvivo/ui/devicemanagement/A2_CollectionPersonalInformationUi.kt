/*
 * Drives a consent screen where one checkbox state controls the base screen's active flag, and a
 * separate more button reports to the listener. The check row, the check icon and the subtitle
 * each flip isChecked, copy it into isActive and call refresh. Refresh swaps the check icon on the
 * UI thread. Views are only looked up in onCreate, so a refresh before that touches null fields
 * through safe calls. The screen is shown through the show overload that takes an
 * OnPersonalInfoListener, whose onMore receives the more button taps.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.prilerex.hivecore.Logger
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnPersonalInfoListener
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

class A2_CollectionPersonalInformationUi internal constructor(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(
        parentActivity, R.layout.hive_device_management_a2_collection_personal_information
    ) {
    /**
     * These view references stay null until onCreate finds them.
     */
    private var checkLayout: ConstraintLayout? = null
    private var checkButton: AppCompatImageView? = null
    private var checkText: TextView? = null
    private var moreButton: AppCompatImageView? = null


    /**
     * Holds the checkbox state across refreshes; refresh copies it into isActive when the screen
     * is showing.
     */
    internal var isChecked = false


    /***********************************************************************************************
     *
     * override
     *
     **********************************************************************************************/

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        val checkLayout = activity.findViewById<ConstraintLayout>(R.id.hive_device_management_check_layout)
        // The row, icon and subtitle handlers have the same body, so a change to one should be
        // copied to the other two to keep the three taps consistent.
        checkLayout.setOnClickListener {
            Logger.d("[DeviceManagement] ${checkLayout.tag} - checkButton()")
            // The local shadows the property. The right side still reads the property, and
            // this.isChecked below writes it, so false becomes true and true becomes false.
            val isChecked = !isChecked
            isActive = isChecked
            this.isChecked = isChecked
            refresh()
        }
        this.checkLayout = checkLayout

        val checkButton = activity.findViewById<AppCompatImageView>(R.id.hive_device_management_btn_check)
        checkButton.setTouchEffect {
            Logger.d("[DeviceManagement] ${checkButton.tag} - checkButton()")
            val isChecked = !isChecked
            isActive = isChecked
            this.isChecked = isChecked
            refresh()
        }
        this.checkButton = checkButton

        val checkText = activity.findViewById<TextView>(R.id.hive_device_management_sub_title)
        // The subtitle uses setVisibleEffect with 1.0f and 0.8f instead of setTouchEffect, but it
        // toggles the same state.
        checkText.setVisibleEffect(1.0f, 0.8f) {
            Logger.d("[DeviceManagement] ${checkText.tag} - checkText()")
            val isChecked = !isChecked
            isActive = isChecked
            this.isChecked = isChecked
            refresh()
        }
        this.checkText = checkText

        val moreButton = activity.findViewById<AppCompatImageView>(R.id.hive_device_management_btn_more)
        moreButton.setTouchEffect {
            Logger.d("[DeviceManagement] ${moreButton.tag} - moreButton()")
            onMore()
        }
        this.moreButton = moreButton

        // Draws the first icon from the current isChecked; if the screen is not showing yet, this
        // only logs.
        refresh()
    }

    override fun refresh() {
        if(isShowing) {
            // With no launch activity, nothing is redrawn and nothing is logged.
            launchActivity?.let { activity ->
                activity.runOnUiThread {
                    kotlin.run loop@{
                        // The icon is read from a theme attribute, so each theme supplies its own
                        // on and off drawables; resolveAttribute with true fills resourceId with
                        // the referenced drawable.
                        if(isChecked) {
                            val typedValue = TypedValue()
                            activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOn, typedValue, true)
                            val icon = ContextCompat.getDrawable(activity, typedValue.resourceId)
                            checkButton?.setImageDrawable(icon)

                        } else {
                            val typedValue = TypedValue()
                            activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOff, typedValue, true)
                            val icon = ContextCompat.getDrawable(activity, typedValue.resourceId)
                            checkButton?.setImageDrawable(icon)
                        }

                        // Sets isActive from isChecked again before super.refresh, so the base
                        // refresh sees the checkbox state even if isActive was changed elsewhere.
                        this.isActive = isChecked

                        super.refresh()
                    }
                }
            }

        } else {
            Logger.d("[$tag] refresh, is not showing")
        }
    }

    // Only the OnPersonalInfoListener overload shows this screen
    override fun show(listener: OnBaseButtonListener?) {
    }


    /***********************************************************************************************
     *
     * private
     *
     **********************************************************************************************/

    private fun onMore() {
        (listener as? OnPersonalInfoListener)?.onMore()
    }


    /***********************************************************************************************
     *
     * public
     *
     **********************************************************************************************/

    fun show(listener: OnPersonalInfoListener?) {
        // Passes the listener to the base show. onMore later casts it back with as?, so a listener
        // of another type makes the more button do nothing.
        super.show(listener)
    }
}
