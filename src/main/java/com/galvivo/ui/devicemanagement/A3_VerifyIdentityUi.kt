/*
 * Collects a phone code and a phone number and reports them to the listener when the base screen
 * activates it. Typing controls isActive, which is true only while the number field holds
 * non-blank text. onActive puts the spinner choice and the text into a Bundle, clears any error
 * and posts the callback. A caller can then report a failure through setError, which refresh shows
 * in the error label.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.prilerex.hivecore.Logger
import com.galvivo.ui.R

class A3_VerifyIdentityUi internal constructor(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a3_verify_identity) {
    private var spinner: Spinner? = null
    private var inputButton: EditText? = null
    private var errorMessage: TextView? = null

    /**
     * Set by setError and cleared by onActive; a null message means the default string resource is
     * shown.
     */
    private var isError = false
    private var message: String? = null


    /***********************************************************************************************
     *
     * override
     *
     **********************************************************************************************/

    override fun onActive() {
        val phoneCode = spinner?.selectedItem.toString()
        val input = inputButton?.text.toString()

        val result = Bundle()
        result.putString("phoneCode", phoneCode)
        result.putString("phoneNumber", input)

        // Clears any earlier error before the new attempt, so the label is hidden while the
        // listener handles the result.
        isError = false
        refresh()

        // Posting runs the callback in a later main looper message instead of inside this call.
        Handler(Looper.getMainLooper()).post {
            listener?.onActive(result)
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        val spinner = activity.findViewById<Spinner>(R.id.hive_device_management_phone_code_spinner)
        val adapter = ArrayAdapter.createFromResource(activity, R.array.phone_code_array, R.layout.hive_device_management_a3_spinner_item)
        spinner.adapter = adapter
        // Index 0 of phone_code_array is the default selection.
        spinner.setSelection(0)
        this.spinner = spinner

        val inputButton = activity.findViewById<EditText>(R.id.hive_device_management_button_input)
        inputButton.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Null or whitespace-only text counts as empty: "  " gives false and "010" gives
                // true.
                val isActive = s?.let {
                    !it.isBlank()
                } == true
                // Refreshes only when the active state changes, not on every keystroke.
                if(this@A3_VerifyIdentityUi.isActive != isActive) {
                    this@A3_VerifyIdentityUi.isActive = isActive
                    refresh()
                }
            }
        })
        this.inputButton = inputButton

        val errorMessage = activity.findViewById<TextView>(R.id.hive_device_management_error_message)
        // The label stays hidden until setError sets isError.
        errorMessage.visibility = View.GONE
        this.errorMessage = errorMessage

        refresh()
    }

    override fun refresh() {
        // The base refresh runs even when the screen is not showing; only the error label update
        // depends on isShowing.
        super.refresh()

        if(isShowing) {
            launchActivity?.let { activity ->
                activity.runOnUiThread {
                    errorMessage?.let { view ->
                        view.text = message ?: launchActivity?.getString(R.string.hive_device_management_130)
                    }

                    errorMessage?.let { view ->
                        view.visibility = if(isError) View.VISIBLE else View.GONE
                    }
                }
            }

        } else {
            Logger.d("[$tag] refresh, is not showing")
        }
    }


    /***********************************************************************************************
     *
     * public
     *
     **********************************************************************************************/

    fun setError(isError: Boolean, message: String? = null) {
        // A null message resets the label to the default text instead of keeping the previous
        // message.
        this.isError = isError
        this.message = message

        refresh()
    }
}
