/*
 * Takes a name for the device being registered, prefilled with defaultDeviceName, and passes it on
 * when the screen's action fires. Typing flips the inherited isActive flag, and onActive posts a
 * bundle holding the text under "deviceName" to the listener on the main looper.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import com.galvivo.ui.R

/**
 * 기기 등록 - 등록할 기기 이름을 입력받는 화면.
 */
class A5_1_DeviceRegistrationUi(parentActivity: Activity, private val defaultDeviceName: String) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a5_1_device_registration) {

    private var inputButton: EditText? = null
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        inputButton = activity.findViewById<EditText>(R.id.hive_device_management_button_input).apply {
            addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: android.text.Editable?) {
                    val active = !s.isNullOrBlank()
                    if (isActive != active) {
                        isActive = active
                        refresh()
                    }
                }
            })
            // The default name is set after the watcher is attached, so it already passes through
            // the watcher; a non-blank default starts active and a blank one starts inactive.
            setText(defaultDeviceName)
        }
        refresh()
    }

    override fun onActive() {
        val bundle = Bundle()
        bundle.putString("deviceName", inputButton?.text.toString())
        // Posting delays the listener call until the current UI work has finished.
        Handler(Looper.getMainLooper()).post { listener?.onActive(bundle) }
    }

}
