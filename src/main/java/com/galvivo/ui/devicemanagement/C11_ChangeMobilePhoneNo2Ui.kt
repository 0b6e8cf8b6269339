/*
 * Drives a phone-number verification screen that shows the masked number and a three-minute
 * countdown, and takes a typed code that can be submitted, resent or escalated to support. Typing
 * toggles the base class's isActive state, and onActive posts the code to the listener on the main
 * looper under the key "code". The countdown updates the time label each second, sets whether
 * resend is enabled, and raises an error when it runs out. Callers report results through
 * setVerifyError or setError and restart the countdown through setTimerReset. The error label is
 * redrawn only while the screen is showing, and finish stops the timer.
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
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.prilerex.hivecore.Logger
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnChangeMobilePhoneNo2Listener
import com.galvivo.ui.effect.setVisibleEffect

/**
 * 휴대전화 번호 변경 - 본인 휴대전화로 인증번호 전송 안내
 *
 * param[1] phoneNumber String, 가려진 휴대전화 번호
 * return listener bundle('code' to code: String)
 *
 * [refresh] 화면 표시를 최신 정보로 갱신
 * [show] 화면 표시, 화면이 표시된 이후 발생하는 이벤트는 OnButton...Listener 동일 전달
 */
class C11_ChangeMobilePhoneNo2Ui(
    parentActivity: Activity,
    private val hiddenPhoneNumberText: String
) : A0_BaseDeviceManagementUi(
    parentActivity = parentActivity,
    layoutResId = R.layout.hive_device_management_c11_change_mobile_phone_no_2
){

    private var phoneNumber: TextView? = null
    private var timeLimit: TextView? = null
    private var resend: TextView? = null
    private var errorMessage: TextView? = null
    private var customerSupport: TextView? = null
    private var inputButton: EditText? = null

    private var timeTick: String = ""
    private var isError: Boolean = false
    private var message: String? = null

    private var countDownTimer: CountDownTimer? = null
    /**
     * Does nothing when launchActivity is null; otherwise it switches to that activity's UI
     * thread, so timer callbacks can call it from any thread.
     */
    internal fun resendActive(activeOn: Boolean) {
        launchActivity?.let { activity ->
            activity.runOnUiThread() {
                resend?.isEnabled = activeOn
                val typedValue = TypedValue().apply {
                    // Passing true resolves references, so resourceId names the color resource
                    // that the theme attribute points to.
                    activity.theme.resolveAttribute(if(activeOn) R.attr.hiveDeviceManagementActiveResendFontColor else R.attr.hiveDeviceManagementInActiveResendFontColor, this, true)
                }
                resend?.setTextColor(ContextCompat.getColor(activity, typedValue.resourceId))
            }
        }
    }

    override fun finish() {
        // Cancelling first stops later ticks from writing to labels or to resend state after the
        // screen closes.
        countDownTimer?.cancel()
        super.finish()
    }

    override fun onActive() {
        val bundle = Bundle().apply {
            putString("code", inputButton?.text.toString())
        }
        // The flag is cleared before refresh so a previous failure message is hidden as soon as a
        // new code is submitted.
        isError = false

        refresh()

        Handler(Looper.getMainLooper()).post {
            listener?.onActive(bundle)
        }
    }

    fun onContactCustomerSupport() {
        Handler(Looper.getMainLooper()).post {
            (listener as? OnChangeMobilePhoneNo2Listener)?.onContactCustomerSupport()
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        (activity.findViewById<View>(R.id.hive_device_management_phone_number) as TextView).apply phoneNumber@{
            text = hiddenPhoneNumberText
            phoneNumber = this@phoneNumber
        }

        (activity.findViewById<View>(R.id.hive_device_management_time_limit) as TextView).apply timeLimit@{
            text = timeTick
            timeLimit = this@timeLimit
        }


        (activity.findViewById<View>(R.id.hive_device_management_button_input) as EditText).apply inputButton@{
            addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Whitespace-only input counts as empty, and refresh runs only when the active
                    // state flips rather than on every keystroke.
                    val buttonAction = s?.isNotBlank() == true
                    if(isActive != buttonAction) {
                        isActive = buttonAction
                        refresh()
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            })
            inputButton = this@inputButton
        }

        (activity.findViewById<View>(R.id.hive_device_management_btn_resend) as TextView).apply resend@{
            setVisibleEffect(
                fromAlpha = 1f,
                toAlpha = 0.8f
            ) {
                Logger.d("[DeviceManagement] ${this@resend.tag} - resend()")
                // Resend stays disabled only until the next tick, which recomputes it from the
                // time left. For example, a tap at 120000 ms remaining is re-enabled one second
                // later.
                resendActive(false)
                onResend()
            }
            resend = this@resend
        }

        (activity.findViewById<View>(R.id.hive_device_management_error_message) as TextView).apply message@{
            visibility = View.GONE
            errorMessage = this@message
        }

        (activity.findViewById<View>(R.id.hive_device_management_contact_customer_support) as TextView).apply customerSupport@{
            setVisibleEffect(
                fromAlpha = 1f,
                toAlpha = 0.8f
            ) {
                Logger.d("[DeviceManagement] ${this@customerSupport.tag} - customerSupport")
                onContactCustomerSupport()
            }
            customerSupport = this@customerSupport
        }

        // If a timer already exists, the elvis operator returns it and the run block below starts
        // it again. Otherwise it builds a new 180000 ms timer that ticks every 1000 ms.
        countDownTimer ?: object : CountDownTimer(180000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                millisUntilFinished.let {
                    // The time left is shown as minutes and zero-padded seconds. For example,
                    // 125000 ms gives 125 s, which shows as "2:05".
                    timeTick = ("${it/1000/60}:${(it/1000%60).let { second -> if(second > 9) second else "0" + second }}")
                    launchActivity?.run {
                        runOnUiThread {
                            timeLimit?.text = timeTick
                        }
                    }
                    // Resend becomes available once less than 150000 ms remain, that is, after the
                    // first 30 seconds.
                    resendActive(it < 150000)
                }
            }

            override fun onFinish() {
                launchActivity?.run {
                    runOnUiThread {
                        // When time runs out, the label switches to a string resource, resend is
                        // forced on, and an expiry error is shown.
                        timeTick = getText(R.string.hive_device_management_122).toString()
                        timeLimit?.text = timeTick
                        resendActive(true)
                        setError(
                            isError = true,
                            message = getText(R.string.hive_device_management_147).toString()
                        )
                    }
                }
            }
        }.run {
            start()
            countDownTimer = this
        }

        refresh()
    }

    fun onResend() {
        Handler(Looper.getMainLooper()).post {
            (listener as? OnChangeMobilePhoneNo2Listener)?.onResend()
        }
    }

    fun show(listener: OnChangeMobilePhoneNo2Listener) {
        super.show(listener)
    }

    override fun refresh() {
        super.refresh()

        // The base refresh still runs, but the error label is not touched while the screen is
        // hidden.
        if(!isShowing) {
            Logger.d("[${tag}] refresh, is not showing")
            return
        }

        launchActivity?.let { activity ->
            activity.runOnUiThread {
                errorMessage?.apply {
                    // A null message falls back to a default error string.
                    text = message ?: launchActivity?.getString(R.string.hive_device_management_120)
                    visibility = if(isError) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * This overload is empty, so the screen is displayed only through the typed show above, whose
     * super call reaches the base implementation directly.
     */
    override fun show(listener: OnBaseButtonListener?) {
    }

    /**
     * [isError] 도메인 및 통신 실패 여부
     */
    fun setVerifyError(
        isError: Boolean,
        message: String? = null
    ) {
        // Unlike setError, this leaves the resend state as it is.
        this.isError = isError
        this.message = message

        refresh()
    }

    fun setError(
        isError: Boolean,
        message: String? = null
    ) {
        // The old flag is checked before it is overwritten, so resend is re-enabled only when an
        // error was already showing.
        if(this.isError) resendActive(true)
        this.isError = isError
        this.message = message

        refresh()
    }

    fun setTimerReset() {
        // Cancelling and then starting the same timer restarts the full 180000 ms. Clearing the
        // input fires the text watcher, which turns isActive off.
        launchActivity?.runOnUiThread {
            countDownTimer?.cancel()
            countDownTimer?.start()
            inputButton?.setText("")
            isError = false
            refresh()
        }
    }
}
