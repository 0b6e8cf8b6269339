/*
 * Shows the phone number that received a verification code, takes the code the user types, and
 * runs a three-minute countdown that decides when a new code may be requested. Typing flips the
 * inherited isActive flag, and onActive packs the text under "code" and posts it to the listener,
 * while the resend control posts onResend to an OnVerifyIdentityListener. The timer, setError and
 * setTimerReset share isError, message and the resend control's enabled state, and each ends in
 * refresh, which repaints the error label on the UI thread only while the screen is showing.
 * setTimerReset restarts the timer built in onCreate, so it needs onCreate to have run first.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.prilerex.hivecore.Logger
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnVerifyIdentityListener
import com.galvivo.ui.effect.setVisibleEffect

/**
 * 본인 인증 - 전화번호로 받은 인증번호를 입력받는 화면.
 */
class A4_VerifyIdentityAuthCodeUi(parentActivity: Activity, private val phoneNumberText: String) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a4_verify_identity_auth_code) {

    private var resend: TextView? = null
    private var timeLimit: TextView? = null
    /**
     * Last formatted remaining time such as "2:05", or the expiry text once the timer ends; it
     * starts empty, so the label is blank until the first tick.
     */
    private var timeTick: String = ""
    private var phoneNumber: TextView? = null
    /**
     * Decides whether the error label is visible; message replaces the default error text, and
     * null falls back to it.
     */
    private var isError = false
    private var message: String? = null
    private var errorMessage: TextView? = null
    private var countDownTimer: CountDownTimer? = null
    private var inputButton: EditText? = null

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        phoneNumber = activity.findViewById<TextView>(R.id.hive_device_management_phone_number).apply {
            text = phoneNumberText
        }

        timeLimit = activity.findViewById<TextView>(R.id.hive_device_management_time_limit).apply {
            text = timeTick
        }

        inputButton = activity.findViewById<EditText>(R.id.hive_device_management_button_input).apply {
            addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: android.text.Editable?) {
                    val active = !s.isNullOrBlank()
                    // Refreshes only when the flag actually flips, so ordinary keystrokes cause no
                    // repaint; whitespace-only input counts as empty.
                    if (isActive != active) {
                        isActive = active
                        refresh()
                    }
                }
            })
        }

        // The control disables itself before asking the listener, so further taps do nothing until
        // the timer, setError or the expiry path turns it back on.
        resend = activity.findViewById<TextView>(R.id.hive_device_management_btn_resend).also { view ->
            view.setVisibleEffect(1.0f, 0.8f) {
                Logger.d("[DeviceManagement] ${view.tag} - resend()")
                resendActive(false)
                onResend()
            }
        }

        errorMessage = activity.findViewById<TextView>(R.id.hive_device_management_error_message).apply {
            visibility = View.GONE
        }

        // The timer is built only once per instance, so a second onCreate does not start another
        // timer alongside the first.
        if (countDownTimer == null) {
            // 180 seconds in total, with one tick per second.
            countDownTimer = object : CountDownTimer(180 * 1000L, 1 * 1000L) {
                // On expiry the label shows a fixed string instead of a time, resend is turned on,
                // and an error with its own message is raised.
                override fun onFinish() {
                    Logger.d("[$tag] countDownTimer onFinish()")
                    launchActivity?.let {
                        it.runOnUiThread {
                            timeTick = it.getText(R.string.hive_device_management_122).toString()
                            timeLimit?.text = timeTick
                            resendActive(true)

                            setError(true, it.getText(R.string.hive_device_management_147).toString())
                        }
                    }
                }
                override fun onTick(millisUntilFinished: Long) {
                    // Example: 125400 ms left gives remainTime 125, min 2, sec 5, so the label
                    // reads "2:05"; seconds of 9 or less get a leading zero.
                    val remainTime = millisUntilFinished / 1000
                    val min = remainTime / 60
                    val sec = remainTime % 60
                    timeTick = "${min}:${if (sec <= 9) "0${sec}" else sec}"

                    Logger.d("[$tag] countDownTimer onTick() - $timeTick")
                    launchActivity?.let {
                        it.runOnUiThread {
                            timeLimit?.text = timeTick
                        }
                    }
                    // Resend stays off for the first 30 seconds: at 151 s left, 151 < 150 is false
                    // and it stays off; at 149 s it turns on.
                    resendActive(remainTime < 180 - 30)
                }
            }
            countDownTimer?.start()
        }

        refresh()
    }

    /**
     * Clears any shown error before handing the entered code on; posting to the main looper runs
     * the listener after the current UI work has finished.
     */
    override fun onActive() {
        val bundle = Bundle()
        bundle.putString("code", inputButton?.text.toString())

        isError = false
        refresh()
        Handler(Looper.getMainLooper()).post { listener?.onActive(bundle) }
    }

    override fun refresh() {
        super.refresh()

        if (isShowing) {
            launchActivity?.runOnUiThread {
                errorMessage?.let {
                    it.text = message ?: launchActivity?.getString(R.string.hive_device_management_120)
                }

                errorMessage?.visibility = if (isError) View.VISIBLE else View.GONE
            }
        } else {
            Logger.d("[$tag] refresh, is not showing")
        }
    }

    fun onResend() {
        Handler(Looper.getMainLooper()).post { (listener as? OnVerifyIdentityListener)?.onResend() }
    }

    /**
     * Typed entry point, so onResend can cast the listener; the base overload below is emptied, so
     * a call with a plain OnBaseButtonListener opens nothing.
     */
    fun show(listener: OnVerifyIdentityListener) {
        super.show(listener)
    }

    override fun show(listener: OnBaseButtonListener?) {}

    /**
     * The old value of this.isError is read before it is overwritten, so an error that was already
     * showing turns resend back on.
     */
    fun setError(isError: Boolean, message: String? = null) {
        Logger.w("[$tag] setError($isError, $message)")

        if (this.isError) {
            resendActive(true)
        }

        this.isError = isError
        this.message = message
        refresh()
    }

    /**
     * The theme attribute must point at a color resource, because its resourceId is passed to
     * ContextCompat.getColor.
     */
    internal fun resendActive(active: Boolean) {
        launchActivity?.let {
            it.runOnUiThread {
                resend?.isEnabled = active

                val typedValue = TypedValue()
                it.theme.resolveAttribute(if (active) R.attr.hiveDeviceManagementActiveResendFontColor else R.attr.hiveDeviceManagementInActiveResendFontColor, typedValue, true)
                val color = ContextCompat.getColor(it, typedValue.resourceId)
                resend?.setTextColor(color)
            }
        }
    }

    /**
     * Restarts the same timer from 180 seconds. Clearing the input also turns isActive off through
     * the text watcher, and any error is cleared, all on the UI thread.
     */
    fun setTimerReset() {
        Logger.d("[$tag] setTimerReset")

        launchActivity?.runOnUiThread {
            countDownTimer?.cancel()
            countDownTimer?.start()

            inputButton?.setText("")

            isError = false
            refresh()
        }
    }

    /**
     * The timer is cancelled first, so no tick or finish callback touches the screen after it
     * closes.
     */
    override fun finish() {
        countDownTimer?.cancel()

        super.finish()
    }

}
