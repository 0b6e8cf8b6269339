/*
 * Builds a popup dialog for authentication maintenance and blacklist notices, with an optional
 * on-screen countdown. Builder.create loads the layout, then fills in text and buttons, then
 * starts the timer; the later steps look up views in that layout, so the order matters. The
 * countdown is a TimerRunnable posted to a main-looper Handler. Each tick it recomputes the
 * seconds left from an absolute deadline, writes the value back into the shared params, and
 * reposts itself. At zero it dismisses the dialog and may finish the app; onStop cancels the
 * pending tick.
 */
package com.galvivo.auth

import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.dialog.HivePopupDialog.HivePopupDialogParams
import com.galvivo.ui.dialog.HivePopupDialog.HivePopupDialogParams.NativeDialogType
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.ui.view.HiveTextView

class AuthMaintenancePopupDialog constructor(params: HivePopupDialogParams) : HivePopupDialog(params) {

    /**
     * The runnable, thread and handler are set in authMaintenanceTimerSetting, used by
     * TimerRunnable and released in onStop, so all three refer to one countdown per dialog.
     */
    private var runnable : TimerRunnable? = null
    private var thread: HandlerThread?= null
    private var handler:Handler?=null


    companion object {
        /**
         * Written into remainingTime once the countdown has expired.
         */
        val REMAINING_TIME_OVER = -99
    }
    /**
     * Formats seconds as zero-padded HH:MM:SS, e.g. 3725 gives hour 1, min 2, sec 5, so
     * "01:02:05". Hours of 100 or more print with three digits.
     */
    private fun calTime(time: Int): String {


        val hour = time / 60 / 60
        val min = (time - (hour * 60 * 60)) / 60
        val sec = (time - ((hour * 60 * 60) + (min * 60)))

        return buildString {
            append(if (hour < 10) "0$hour" else hour)
            append(':')
            append(if (min < 10) "0$min" else min)
            append(':')
            append(if (sec < 10) "0$sec" else sec)
        }
    }

    /**
     * Must run after hivePopupDialogLoadLayout, because a missing timer view throws.
     */
    fun authMaintenanceTimerSetting(params: HivePopupDialogParams) {
        val tvTimer = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_timer"))
            ?: throw NullPointerException("null cannot be cast to non-null type android.widget.TextView")

        // 0 is the value of View.VISIBLE, so the timer shows unless the else branch hides it.
        var timerVisibility :Int = 0

        // Blacklist dialogs never count down, and a zero or negative time hides the timer instead
        // of starting it.
        if(params.remainingTime >0&& params.dialogType !=NativeDialogType.BLACKLIST) {
            // Shows the starting value right away, before the first posted tick replaces it.
            tvTimer.text = calTime(params.remainingTime)
            thread = HandlerThread("HiveDialog-${this.hashCode()} Timer")
            thread!!.start()
            // The runnable updates tvTimer, so it is posted to the main looper. The HandlerThread
            // is only started here and quit on expiry or dismissal.
            handler= Handler(Looper.getMainLooper())
            runnable = TimerRunnable(
                params, tvTimer
            )

            runnable?.let { handler?.post(it) }

        }else{timerVisibility=View.GONE}

        tvTimer.visibility = timerVisibility
    }

    // A dismissed dialog ends its countdown, so it no longer finishes the app at zero.
    override fun onStop() {
        super.onStop()
        runnable?.let { handler?.removeCallbacks(it) }
        thread?.quit()
    }

    /**
     * The title, message and both button views are required and throw when absent; the close
     * button may be missing, so it is handled with safe calls.
     */
    override fun hivePopupDialogButtonSetting(params: HivePopupDialogParams) {
        val tvTitle = findViewById<HiveTextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_title"))
            ?: throw NullPointerException("null cannot be cast to non-null type com.galvivo.ui.view.HiveTextView")

        val tvMessage = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_message"))
            ?: throw NullPointerException("null cannot be cast to non-null type android.widget.TextView")

        val btnSub = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_sub_button"))
            ?: throw NullPointerException("null cannot be cast to non-null type android.widget.TextView")

        val btnMain = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_main_button"))
            ?: throw NullPointerException("null cannot be cast to non-null type android.widget.TextView")

        val ivClose = findViewById<HiveAnimationButton?>(Resource.getViewId(params.context, "hive_default_popup_dialog_close"))

        if (params.title.isNullOrBlank()) {
            tvTitle.visibility = View.GONE
        } else {
            tvTitle.text = params.title
        }

        if (params.message.isNullOrBlank()) {
            tvMessage.visibility = View.GONE
        } else {



            // Only blacklist messages that contain a closing font tag are parsed as HTML; every
            // other message is set as plain text.
            if (params.dialogType == NativeDialogType.BLACKLIST && params.message.toString().contains("</font>")) {

                // Map the custom hive font faces to system font families before rendering the HTML
                val tag = params.message.toString()
                    .replace("face='hive-font-regular'", "face=\'sans-serif\'")
                    .replace("face='hive-font-medium'", "face=\'sans-serif-medium\'")
                    .replace("face='hive-font-light'", "face=\'sans-serif-light\'")

                // FROM_HTML_MODE_LEGACY exists from API 24; older devices use the single-argument
                // overload.
                tvMessage.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(tag,
                    Html.FROM_HTML_MODE_LEGACY
                ) else Html.fromHtml(tag)

                // Adds 2sp of extra line spacing, converted to pixels for this display, with a
                // multiplier of 1.
                tvMessage.setLineSpacing(
                    TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_SP, 2F, params.context.resources.displayMetrics)
                    , 1F

                )

            } else {
                tvMessage.text = params.message
            }
        }

        if (!params.subButtonText.isNullOrBlank()) {
            btnSub.text = params.subButtonText
        }

        if (!params.mainButtonText.isNullOrBlank()) {
            btnMain.text = params.mainButtonText
        }

        // A close button with no listener is hidden, so it cannot dismiss silently.
        if (params.closeButtonListener == null) {
            ivClose?.visibility = View.GONE
        }



        // One listener serves all three controls. Posting to the main looper runs the matched
        // callback after the current touch handling, and the dialog is then dismissed whichever
        // control was pressed.
        val listener = View.OnClickListener {

            val handler = Handler(Looper.getMainLooper())
            handler.post {

                when {
                    it.id == btnSub.id -> {
                        params.subButtonListener?.onClick(it)
                    }
                    it.id == btnMain.id -> {
                        params.mainButtonListener?.onClick(it)
                    }
                    // ivClose can be null, so its id is checked before it is compared.
                    ivClose?.id != null && it.id == ivClose.id -> {
                        params.closeButtonListener?.onClick(it)
                    }
                }

                dismiss()
            }

        }

        btnSub.setTouchEffect { listener.onClick(it) }
        btnMain.setTouchEffect { listener.onClick(it) }
        // HiveAnimationButton's callback carries no view, so ivClose itself is passed on for the
        // id match.
        ivClose?.setOnClickedListener(object : HiveAnimationButton.OnClickedListener { override fun onClick() = listener.onClick(ivClose) })

        if (params.cancelListener != null) {
            setOnCancelListener(params.cancelListener)
        }

        if (params.dismissListener != null) {
            setOnDismissListener(params.dismissListener)
        }

    }

    /**
     * A button row whose text is empty is hidden, and the spacer between the buttons is shown only
     * when both texts are present.
     */
    override fun hivePopupDialogLoadLayout(params: HivePopupDialogParams) {

        setContentView(Resource.getLayoutId(params.context, "hive_default_popup"))

        if (TextUtils.isEmpty(params.subButtonText)) {
            findViewById<View?>(
                Resource.getViewId(params.context, "popup_button_sub_button")
            )?.visibility = View.GONE
        }

        if (TextUtils.isEmpty(params.mainButtonText)) {
            findViewById<View?>(
                Resource.getViewId(params.context, "popup_button_main_button")
            )?.visibility = View.GONE
        }

        if (!TextUtils.isEmpty(params.subButtonText) && !TextUtils.isEmpty(params.mainButtonText)) {
            findViewById<View?>(
                Resource.getViewId(params.context, "popup_button_space")
            )?.visibility = View.VISIBLE
        }
    }
    /**
     * P is the same params object the Builder holds, so updates to remainingTime here are visible
     * through Builder.getTimer.
     */
    inner class TimerRunnable(private var P: HivePopupDialogParams, private val tv_timer: TextView) : Runnable {


        override fun run() {


            // Expiry branch: a posted delay can overshoot, and a deadline less than a second away
            // truncates to 0, so this branch catches both.
            if (P.remainingTime <= 0) {
                P.remainingTime = REMAINING_TIME_OVER

            val str: String = calTime(P.remainingTime)

                tv_timer.text = str
                thread?.quit()
                this@AuthMaintenancePopupDialog.dismiss()

                // The app is finished only when the exit event is disabled.
                if (!ConfigurationImpl.getExitEventEnabled()) {
                    Android.finish()
                }
            } else {

                // Deriving seconds from the deadline, not by decrementing, keeps late ticks from
                // adding drift. For example, 3500 ms left gives 3.
                P.remainingTime = ((P.dialogCloseTime - SystemClock.elapsedRealtime()) / 1000).toInt()

            val str: String = calTime(P.remainingTime)

                tv_timer.text = str

                // Reschedules itself every second on the main-looper handler. The chain stops when
                // the expiry branch is taken or the dialog is dismissed.
                runnable?.apply {
                    handler?.postDelayed(this, 1000)
                }
            }


        }
    }


    /**
     * Silences lint for API-24 calls such as Html.FROM_HTML_MODE_LEGACY, which the dialog checks
     * at runtime anyway.
     */
    @TargetApi(24)
    class Builder(context: Context) : HivePopupDialog.Builder(context) {

        /**
         * After create this returns the live countdown value, since the dialog mutates these same
         * params.
         */
        fun getTimer() :Int{
            return hivePopupDialogParams.remainingTime
        }
        fun setDissmissListener(listener: DialogInterface.OnDismissListener): Builder {
            hivePopupDialogParams.dismissListener = listener
            return this
        }
        fun setCancelListener(listener: DialogInterface.OnCancelListener): Builder {
            hivePopupDialogParams.cancelListener = listener
            return this
        }


        fun setTimer(timer: Int): Builder {
            hivePopupDialogParams.remainingTime = timer
            // Stores an absolute deadline on the elapsedRealtime clock, which keeps counting
            // during deep sleep and ignores wall-clock changes. The Long multiplication avoids Int
            // overflow; timer 90 gives now + 90000 ms. Time spent before the dialog is shown
            // counts against it.
            hivePopupDialogParams.dialogCloseTime = SystemClock.elapsedRealtime() + (timer * 1000.toLong())
            return this
        }
        /**
         * Loads the layout, then the texts and buttons, then the timer, since each later step
         * needs the views the layout provides.
         */
        override fun create(): AuthMaintenancePopupDialog {
            val dialog = AuthMaintenancePopupDialog(hivePopupDialogParams)
            dialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            dialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            dialog.authMaintenanceTimerSetting(hivePopupDialogParams)
            return dialog
        }

    }
}
