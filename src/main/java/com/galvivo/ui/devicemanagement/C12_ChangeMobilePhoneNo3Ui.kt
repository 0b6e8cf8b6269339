/*
 * Drives a screen where the user picks a country code, enters a new phone number, requests a
 * verification code, types the code back and ticks a check option. Boolean flags hold the screen
 * state. Most handlers change flags and then call refresh, which repaints the views from those
 * flags on the UI thread. onSend hands the code and number to the listener, and setSendError
 * reports the result: it either reopens number entry, or starts a 180-second countdown and enables
 * code entry. onCreate must run first, because it looks up the views and builds the timer.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.prilerex.hivecore.Logger
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnChangeMobilePhoneNo3Listener
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

/**
 * - Subject of phone number change.
 */
class C12_ChangeMobilePhoneNo3Ui(
    parentActivity: Activity, private val hiddenPhoneNumberText: String,
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c12_change_mobile_phone_no_3) {
    // - Variables
    private var hiddenPhoneNumber: TextView? = null
    /**
     * Null until onCreate finds the view; refresh and the timer use safe calls, so they do nothing
     * to views that have not been found yet.
     */
    private var spinner: Spinner? = null
    private var inputNewPhoneNumber: EditText? = null
    private var errorMessage1: TextView? = null
    private var send: TextView? = null
    private var timeLimit: TextView? = null
    private var authCodeInput: EditText? = null
    private var errorMessage2: TextView? = null
    private var checkLayout: ConstraintLayout? = null
    private var checkButton: AppCompatImageView? = null
    private var checkText: TextView? = null
    private var moreButton: AppCompatImageView? = null

    // - Input
    private var isInputNumberActive = true
    /**
     * True only while the number field is open and holds non-blank text. The number watcher,
     * setSendError and the timer's 30-second reopen keep it in step.
     */
    private var isSendActive = false
    /**
     * Set false at start and set true only by a successful setSendError. No other code in this
     * class turns it off again, so code entry stays open after the first successful send.
     */
    private var isInputAuthCodeActive = false
    /**
     * Tracks whether the verification code field holds non-blank text. refresh combines it with
     * isChecked to drive the inherited isActive.
     */
    private var isInputNotEmpty = false
    /**
     * Three views toggle this flag: the layout, the check image and the subtitle text. Each click
     * flips it once and repaints.
     */
    internal var isChecked = false

    // - Error
    private var isSendError = false
    /**
     * When null, refresh falls back to the string resource hive_device_management_130.
     */
    private var sendErrorMessage: String? = null
    private var isChangeError = false
    private var changeErrorMessage: String? = null

    // - Timer
    private var countDownTimer: CountDownTimer? = null
    /**
     * Holds the "m:ss" text from the last tick, or the timeout text once the timer finishes. It
     * starts empty, so the time label is blank until the first tick.
     */
    private var timeTick = ""
    /**
     * Makes the early reopen in onTick happen only once per countdown. setTimerReset clears it.
     */
    private var isResendOpened = false


    /**
     * Reads the spinner and number field before locking them, so the values sent are the ones
     * shown when the button was pressed.
     */
    internal fun onSend() {
        val newPhoneCode = spinner?.selectedItem.toString()
        val newPhoneNumber = inputNewPhoneNumber?.text.toString()
        val metaData = Bundle().apply {
            putString("phoneCode", newPhoneCode)
            putString("phoneNumber", newPhoneNumber)
        }

        // Locks number entry and the send button and hides any earlier send error while the
        // request is pending.
        isInputNumberActive = false
        isSendActive = false
        isSendError = false
        refresh()

        // Posting to the main looper runs the listener after this call returns, so the locked
        // state has been applied before the listener reacts.
        Handler(Looper.getMainLooper()).post {
            (listener as? OnChangeMobilePhoneNo3Listener)?.onSend(metaData)
        }
    }

    internal fun onMore() {
        (listener as? OnChangeMobilePhoneNo3Listener)?.onMore()
    }


    /**
     * Shows or hides the lower error message. A null message with isError true shows the default
     * string resource.
     */
    fun setChangeError(isError: Boolean, message: String? = null) {
        isChangeError = isError
        changeErrorMessage = message

        refresh()
    }

    fun setSendError(isError: Boolean, message: String? = null) {
        // On failure, stops the countdown and reopens the number field and send button so the user
        // can try again. On success, restarts the countdown, locks number entry and enables code
        // entry.
        if (isError) {
            setTimerCancel()
            isInputNumberActive = true
            isSendActive = true
        } else {
            setTimerReset()
            isInputNumberActive = false
            isSendActive = false
            isInputAuthCodeActive = true
        }

        isSendError = isError
        sendErrorMessage = message

        refresh()
    }

    private fun setTimerCancel() {
        // Hides the time label. The timer is cancelled, so onFinish does not run and the timeout
        // error is not raised.
        launchActivity?.runOnUiThread {
            countDownTimer?.cancel()
            timeLimit?.visibility = View.GONE

            refresh()
        }
    }

    private fun setTimerReset() {
        launchActivity?.runOnUiThread {
            // Cancelling before start restarts the countdown from the full 180 seconds, even if a
            // countdown is already running.
            countDownTimer?.cancel()
            isResendOpened = false
            countDownTimer?.start()
            timeLimit?.visibility = View.VISIBLE

            // Clears the old code and any change error, since a new code is being sent.
            authCodeInput?.setText("")
            isChangeError = false

            refresh()
        }
    }


    /**
     * Stops the timer first, so its ticks no longer update views or call refresh after the screen
     * finishes.
     */
    override fun finish() {
        countDownTimer?.cancel()
        super.finish()
    }

    override fun show(listener: OnBaseButtonListener?) {
        // This method not use
    }

    /**
     * Callers use this overload with the specific listener type that onSend and onMore cast to.
     * The base-typed override does nothing.
     */
    fun show(listener: OnChangeMobilePhoneNo3Listener) {
        super.show(listener)
    }

    /**
     * Sends the entered code under the key "code" and clears the previous change error before
     * notifying the listener.
     */
    override fun onActive() {
        val code = authCodeInput?.text.toString()
        val metaData = Bundle().apply {
            putString("code", code)
        }

        isChangeError = false
        refresh()

        Handler(Looper.getMainLooper()).post {
            listener?.onActive(metaData)
        }
    }


    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // Current mobile phone number hidden number (Non editable)
        val nonEditable = activity.findViewById<TextView>(R.id.hive_device_management_non_editable).also {
            hiddenPhoneNumber = it
        }
        // The masked current number is display-only. It is set once here and is not touched by
        // refresh.
        nonEditable.text = hiddenPhoneNumberText

        // Define phone code spinner
        val phoneCodeArrayAdapter = ArrayAdapter.createFromResource(
            activity, R.array.phone_code_array, R.layout.hive_device_management_a3_spinner_item
        )
        activity.findViewById<Spinner>(R.id.hive_device_management_phone_code_spinner).also {
            spinner = it
        }.apply {
            adapter = phoneCodeArrayAdapter
            // Selects the first entry of phone_code_array as the default code.
            setSelection(0)
        }

        // New phone number input
        activity.findViewById<EditText>(R.id.hive_device_management_button_input_1).also {
            inputNewPhoneNumber = it
        }.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // This method not use
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This method not use
            }

            override fun afterTextChanged(s: Editable?) {
                val isInputNotEmpty = s?.isNotBlank() == true

                // Changes only while number entry is open, and only when the empty/non-empty state
                // flips. Typing while a send is pending cannot re-enable the button.
                if (isInputNumberActive && isSendActive != isInputNotEmpty) {
                    isSendActive = isInputNotEmpty
                    refresh()
                }
            }
        })

        // Send failed error message
        activity.findViewById<TextView>(R.id.hive_device_management_error_message_1).also {
            errorMessage1 = it
        }.apply {
            visibility = View.GONE
        }

        // Send verification code button
        activity.findViewById<TextView>(R.id.hive_device_management_send_verification_code_button).also { button ->
            button.setTouchEffect {
                Logger.d("[DeviceManagement] ${button.tag} - sendButton()")
                onSend()
            }
            send = button
        }

        // Time limit
        activity.findViewById<TextView>(R.id.hive_device_management_time_limit).also {
            timeLimit = it
        }.apply {
            text = timeTick
        }

        // Auth code input
        activity.findViewById<EditText>(R.id.hive_device_management_button_input_2).also {
            authCodeInput = it
        }.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // This method not use
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This method not use
            }

            override fun afterTextChanged(s: Editable?) {
                val isInputNotEmpty = s?.isNotBlank() == true

                // The local variable shadows the field, so the qualified this is needed to compare
                // and store the field.
                if (this@C12_ChangeMobilePhoneNo3Ui.isInputNotEmpty != isInputNotEmpty) {
                    this@C12_ChangeMobilePhoneNo3Ui.isInputNotEmpty = isInputNotEmpty
                    refresh()
                }
            }
        })

        // Verify failed error message
        activity.findViewById<TextView>(R.id.hive_device_management_error_message_2).also {
            errorMessage2 = it
        }.apply {
            this.visibility = View.GONE
        }

        // Check layout, check button and check text toggle the check state
        activity.findViewById<ConstraintLayout>(R.id.hive_device_management_check_layout).also { layout ->
            layout.setOnClickListener {
                Logger.d("[DeviceManagement] ${layout.tag} - checkButton()")
                isChecked = !isChecked
                refresh()
            }
            checkLayout = layout
        }

        activity.findViewById<AppCompatImageView>(R.id.hive_device_management_btn_check).also { button ->
            button.setTouchEffect {
                Logger.d("[DeviceManagement] ${button.tag} - checkButton()")
                isChecked = !isChecked
                refresh()
            }
            checkButton = button
        }

        activity.findViewById<TextView>(R.id.hive_device_management_sub_title).also { text ->
            text.setVisibleEffect(1.0f, 0.8f) {
                Logger.d("[DeviceManagement] ${text.tag} - checkText()")
                isChecked = !isChecked
                refresh()
            }
            checkText = text
        }

        // More button
        activity.findViewById<AppCompatImageView>(R.id.hive_device_management_btn_more).also { button ->
            button.setTouchEffect {
                Logger.d("[DeviceManagement] ${button.tag} - moreButton()")
                onMore()
            }
            moreButton = button
        }

        // Create timer
        if (countDownTimer == null) {
            // The countdown lasts 180 s and ticks every second. It does not start here;
            // setTimerReset starts it after a successful send.
            countDownTimer = object : CountDownTimer(180000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val seconds = (millisUntilFinished / 1000)
                    val minutes = seconds / 60
                    val remainSeconds = seconds % 60
                    // For example, millisUntilFinished 125400 gives seconds 125, minutes 2 and
                    // remainSeconds 5, so the text is "2:05". Values of 9 or less get a leading
                    // zero.
                    timeTick = "$minutes:${if (remainSeconds <= 9) "0$remainSeconds" else remainSeconds}"

                    launchActivity?.runOnUiThread {
                        timeLimit?.text = timeTick
                    }

                    if (seconds < 150 && !isResendOpened) {    // After 30 seconds have passed
                        // Once 30 of the 180 seconds have passed, the number field and send button
                        // reopen so a new code can be requested while the countdown continues.
                        // This happens once per countdown.
                        isResendOpened = true
                        isInputNumberActive = true
                        // The send button reopens only if the number field already holds text.
                        // Otherwise the number watcher enables it when the user types.
                        isSendActive = inputNewPhoneNumber?.text?.isNotBlank() == true
                    }

                    refresh()
                }

                override fun onFinish() {
                    launchActivity?.also { activity ->
                        activity.runOnUiThread {
                            timeTick = activity.getText(R.string.hive_device_management_122).toString()
                            timeLimit?.text = timeTick

                            // Set time out error
                            setChangeError(true, activity.getText(R.string.hive_device_management_147).toString())
                        }
                    }
                }
            }
        }

        // Paints the starting state: number entry open, send disabled, code entry disabled and the
        // check option off.
        refresh()
    }

    override fun refresh() {
        // When the screen is not showing, refresh skips repainting and only logs.
        if (isShowing) {
            // All view changes run through runOnUiThread, so handlers, setters and timer callbacks
            // can all call refresh.
            launchActivity?.also { activity ->
                activity.runOnUiThread {
                    // Phone number input field
                    val isPhoneNumberInput = isInputNumberActive
                    spinner?.isEnabled = isPhoneNumberInput
                    inputNewPhoneNumber?.isEnabled = isPhoneNumberInput

                    // Activate send button
                    if (isSendActive) {
                        send?.isEnabled = true

                        val background = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonActive, background, true)
                        send?.background = ContextCompat.getDrawable(activity, background.resourceId)

                        val color = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorActive, color, true)
                        send?.setTextColor(ContextCompat.getColor(activity, color.resourceId))
                    } else {
                        val background = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonInActive, background, true)
                        send?.background = ContextCompat.getDrawable(activity, background.resourceId)

                        val color = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorInActive, color, true)
                        send?.setTextColor(ContextCompat.getColor(activity, color.resourceId))

                        send?.isEnabled = false
                    }

                    // Send error State
                    if (isSendError) {
                        // Uses the same default string as the change error when no message was
                        // given.
                        errorMessage1?.text = sendErrorMessage ?: launchActivity?.getString(R.string.hive_device_management_130)
                        errorMessage1?.visibility = View.VISIBLE
                    } else {
                        errorMessage1?.visibility = View.GONE
                    }

                    // Input auth code
                    authCodeInput?.isEnabled = isInputAuthCodeActive

                    // Change error state
                    if (isChangeError) {
                        errorMessage2?.text = changeErrorMessage ?: launchActivity?.getString(R.string.hive_device_management_130)
                        errorMessage2?.visibility = View.VISIBLE
                    } else {
                        errorMessage2?.visibility = View.GONE
                    }

                    // Check button
                    if (isChecked) {
                        val imageId = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOn, imageId, true)
                        val drawable = ContextCompat.getDrawable(activity, imageId.resourceId)
                        checkButton?.setImageDrawable(drawable)
                    } else {
                        val imageId = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOff, imageId, true)
                        val drawable = ContextCompat.getDrawable(activity, imageId.resourceId)
                        checkButton?.setImageDrawable(drawable)
                    }

                    // Activate change button
                    isActive = isInputNotEmpty && isChecked

                    super.refresh()
                }
            }
        } else {
            Logger.d("[${tag}] refresh, is not showing")
        }
    }
}
