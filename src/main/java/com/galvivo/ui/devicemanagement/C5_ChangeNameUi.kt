/*
 * Lets the user edit the current device name and passes the result to the listener. onCreate fills
 * the input with the present name and watches edits to switch the active state. onActive then
 * compares the input with the present name and either cancels or posts the new name in a Bundle
 * under "deviceName". onCreate must run before onActive so that the input field is bound.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.prilerex.hivecore.Logger
import com.galvivo.ui.R

class C5_ChangeNameUi(parentActivity: Activity, private val presentName: String) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c5_change_name) {

    private var inputButton: EditText? = null

    override fun onActive() {
        val deviceName = inputButton?.text.toString()

        // The comparison is exact, so "Phone " with a trailing space counts as a new name and is
        // sent.
        if (deviceName == presentName) {
            Logger.w("[${tag}] onActive, input name == present name")
            listener?.onCancel()
        } else {
            val bundle = Bundle().apply {
                putString("deviceName", deviceName)
            }

            // The listener call is posted to the main looper, so it runs on a later pass of the UI
            // thread rather than inside onActive.
            Handler(Looper.getMainLooper()).post {
                listener?.onActive(bundle)
            }
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        inputButton = activity.findViewById<EditText>(R.id.hive_device_management_button_input).apply {
            // The present name is set before the watcher is added, so this initial text does not
            // fire the watcher.
            setText(presentName)

            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    // The confirm button is active only while the input is not blank
                    val input = (s != null && !s.isBlank())
                    if (isActive != input) {
                        // Refresh runs only when the state flips. Typing "a" into an empty field
                        // activates and refreshes once, and then typing "ab" changes nothing.
                        isActive = input
                        refresh()
                    }
                }

            })
        }

        refresh()
    }
}
