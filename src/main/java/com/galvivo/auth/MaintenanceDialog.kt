/*
 * Builds and runs a maintenance popup from either the V1 or the V4 maintenance info. It chooses
 * the buttons from the info's customer-center fields, from its extra button list, or from a single
 * button. Each constructor fills the fields the builder reads and then calls one setup method.
 * That method records the starting action and url, wires the button, cancel and dismiss callbacks,
 * and stores the created dialog. Clicks and cancel only rewrite the shared action and url fields;
 * the dismiss callback then applies the recorded action through executeButtonAction, after mapping
 * V4 actions onto the V1 enum.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import com.prilerex.hivecore.startActivityCatching
import com.galvivo.Auth
import com.galvivo.Auth.AuthMaintenanceActionType
import com.galvivo.Auth.AuthMaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl.AuthMaintenanceInfoInternal
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Impl.AuthV4MaintenanceInfoInternal
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.dialog.HivePopupDialog.HivePopupDialogParams
import com.galvivo.ui.dialog.HivePopupDialog.HivePopupDialogParams.NativeDialogType

class MaintenanceDialog {
    /**
     * Assigned at the end of either setup method, so a constructor that completes leaves it set;
     * dismiss still checks initialisation before using it.
     */
    private lateinit var maintenanceDialog: AuthMaintenancePopupDialog
    /**
     * Url opened for an OPEN_URL action; it starts as the info's url and is replaced by the url of
     * whichever button the user clicks.
     */
    private var url: String? = null
    /**
     * Pending action for the V1 path, read by the dismiss callback; a given instance uses only the
     * field that matches the info it was built from.
     */
    private var actionV1 = AuthMaintenanceActionType.DONE
    private var actionV4 = AuthV4MaintenanceActionType.DONE
    /**
     * Stays DEFAULT unless an internal-info constructor sees a BLACKLIST type, which switches the
     * builder to the blacklist style.
     */
    private var dialogType = HivePopupDialogParams.NativeDialogType.DEFAULT
    /**
     * Set only by the internal-info constructors; when it is non-blank on a BLACKLIST dialog it
     * replaces the plain message.
     */
    private var htmlMessage: String? = null

    /**
     * Public V1 entry: the dialog type stays DEFAULT, so htmlMessage is never applied.
     */
    constructor(activity: Activity, authMaintenanceInfo : AuthMaintenanceInfo, listener : OnDismissListener) {
        setMaintenanceDialogAuthV1(activity, authMaintenanceInfo, listener)
    }

    /**
     * Public V4 entry; like the V1 one, it keeps the DEFAULT dialog type.
     */
    constructor(activity: Activity, authV4MaintenanceInfo: AuthV4MaintenanceInfo, listener: OnDismissListener) {
        setMaintenanceDialogAuthV4(activity, authV4MaintenanceInfo, listener)
    }

    constructor(
        activity: Activity,
        authMaintenanceInfoInternal: AuthMaintenanceInfoInternal,
        listener: OnDismissListener
    ) {
        // htmlMessage and dialogType must be set before the setup call below, because the builder
        // reads both of them there.
        htmlMessage = authMaintenanceInfoInternal.htmlMessage
        if (authMaintenanceInfoInternal.dialogType == AuthMaintenanceInfoInternal.AuthMaintenanceDialogType.BLACKLIST) {
            dialogType = NativeDialogType.BLACKLIST
        }
        setMaintenanceDialogAuthV1(activity, authMaintenanceInfoInternal, listener)
    }

    /**
     * V4 counterpart of the internal constructor above, with the same rule that the fields are set
     * before setup runs.
     */
    constructor(
        activity: Activity,
        authV4MaintenanceInfoInternal: AuthV4MaintenanceInfoInternal,
        listener: OnDismissListener
    ) {
        htmlMessage = authV4MaintenanceInfoInternal.htmlMessage
        if (authV4MaintenanceInfoInternal.dialogType == AuthV4MaintenanceInfoInternal.AuthV4MaintenanceDialogType.BLACKLIST) {
            dialogType = NativeDialogType.BLACKLIST
        }
        setMaintenanceDialogAuthV4(activity, authV4MaintenanceInfoInternal, listener)
    }

    /**
     * Applies the final action once the dialog has gone. Each branch either stops early or
     * normalises actionType. The shared tail then does one of two things: it finishes through
     * Android.finish when exit events are disabled or no listener exists, or it resets both auth
     * memories and reports the action. Example: UNDEFINED, with exit events enabled and a listener
     * present, becomes EXIT and reaches onDismissWithButtonAction(dialog, EXIT).
     */
    private fun executeButtonAction(
        activity: Activity,
        actionType: AuthMaintenanceActionType?,
        url: String?,
        listener: OnDismissListener?
    ) {
        var actionType = actionType
        LoggerImpl.w(Auth.TAG, "[MaintenanceDialog] executeButtonAction - actionType : $actionType")
        when (actionType) {
            AuthMaintenanceActionType.UNDEFINED -> {
                // With exit events off or no listener the app finishes at once; otherwise the case
                // is reported as EXIT.
                if (!ConfigurationImpl.getExitEventEnabled() || listener == null) {
                    Android.finish()
                    return
                }
                actionType = AuthMaintenanceActionType.EXIT
            }

            AuthMaintenanceActionType.TIMEOVER -> {
                // Unlike the other cases, a time-over with exit events off or no listener just
                // returns without finishing.
                if (!ConfigurationImpl.getExitEventEnabled() || listener == null) {
                    return
                }
                actionType = AuthMaintenanceActionType.TIMEOVER
            }

            AuthMaintenanceActionType.OPEN_URL -> {
                // A null or blank url skips the browser launch but still goes on to the exit
                // handling below.
                if (null != url && !url.isBlank()) {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                    // NEW_TASK lets the viewer start in its own task; a launch failure is only
                    // printed, not rethrown.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivityCatching(intent) {
                        it.printStackTrace()
                    }
                }
                // After the launch the app finishes, unless a listener is present and exit events
                // are enabled, in which case the listener is told about OPEN_URL.
                if (!ConfigurationImpl.getExitEventEnabled() || listener == null) {
                    Android.finish()
                    return
                }
                actionType = AuthMaintenanceActionType.OPEN_URL
            }

            // DONE is the one action that leaves the app running: it calls onDismiss, or does
            // nothing without a listener, and it skips the memory reset.
            AuthMaintenanceActionType.DONE -> {
                if (listener == null) {
                    return
                }
                listener.onDismiss(maintenanceDialog)
                return
            }

            // A null action is handled exactly like EXIT.
            AuthMaintenanceActionType.EXIT, null -> {
                actionType = AuthMaintenanceActionType.EXIT
            }
        }

        // Only the EXIT case meets this test for the first time here; the UNDEFINED, TIMEOVER and
        // OPEN_URL cases already passed the same test above.
        if (!ConfigurationImpl.getExitEventEnabled() || listener == null) {
            Android.finish()
            return
        }
        // Both V1 and V4 auth state are reset before the listener hears the action, whichever path
        // created the dialog.
        AuthImpl.memoryReset()
        AuthV4Impl.memoryReset()

        listener.onDismissWithButtonAction(maintenanceDialog, actionType)
    }

    /**
     * Maps each V4 action to the V1 action of the same name so that one handler serves both paths;
     * any value outside the five listed returns without doing anything.
     */
    private fun executeButtonAction(
        activity: Activity,
        actionType: AuthV4MaintenanceActionType,
        url: String?,
        listener: OnDismissListener?
    ) {
        val convertAction: AuthMaintenanceActionType
        when (actionType) {
            AuthV4MaintenanceActionType.UNDEFINED -> convertAction = AuthMaintenanceActionType.UNDEFINED
            AuthV4MaintenanceActionType.TIMEOVER -> convertAction = AuthMaintenanceActionType.TIMEOVER
            AuthV4MaintenanceActionType.OPEN_URL -> convertAction = AuthMaintenanceActionType.OPEN_URL
            AuthV4MaintenanceActionType.EXIT -> convertAction = AuthMaintenanceActionType.EXIT
            AuthV4MaintenanceActionType.DONE -> convertAction = AuthMaintenanceActionType.DONE
            else -> return
        }

        executeButtonAction(activity, convertAction, url, listener)
    }

    /**
     * Records the info's action (DONE when null) and its url as defaults, then picks buttons.
     * Customer-center sub and main buttons are used when both customer fields are non-blank;
     * otherwise the extra buttons; otherwise one close or main button, depending on whether the
     * info's action is DONE.
     */
    private fun setMaintenanceDialogAuthV1(
        activity: Activity,
        authMaintenanceInfo: AuthMaintenanceInfo,
        listener: OnDismissListener?
    ) {
        actionV1 = authMaintenanceInfo.action ?: AuthMaintenanceActionType.DONE
        url = authMaintenanceInfo.url
        val builder = AuthMaintenancePopupDialog.Builder(activity)
        builder.setTitle(authMaintenanceInfo.title)
        builder.setMessage(authMaintenanceInfo.message)
        builder.setTimer(authMaintenanceInfo.remainingTime)
        if (dialogType == HivePopupDialogParams.NativeDialogType.BLACKLIST) {
            builder.setDialogType(dialogType)
            // The local copy lets the nullable field be smart-cast for the blank check.
            val htmlMessage = this.htmlMessage
            if (htmlMessage != null && !htmlMessage.isBlank()) {
                builder.setMessage(htmlMessage)
            }
        }
        // The customer sub button swaps in OPEN_URL with the customer link, while the main
        // button's empty click keeps the info's own action and url.
        if (!authMaintenanceInfo.customerButton.isBlank() && !authMaintenanceInfo.customerLink.isBlank()) {
            // 고객센터
            builder.setSubButton(
                authMaintenanceInfo.customerButton
            ) { v: View? ->
                actionV1 = AuthMaintenanceActionType.OPEN_URL
                url = authMaintenanceInfo.customerLink
            }
            builder.setMainButton(
                authMaintenanceInfo.button
            ) { v: View? -> }
        } else {
            val exButtons = authMaintenanceInfo.exButtons
            if (exButtons != null && !exButtons.isEmpty()) {
                // A first entry whose action is DONE becomes the close button. Otherwise the first
                // entry is the sub button when there are two entries and the main button when
                // there is one. Example: the entries [OPEN_URL, EXIT] give sub=OPEN_URL and
                // main=EXIT.
                if (exButtons[0].action == AuthMaintenanceActionType.DONE) {
                    builder.setCloseButton(
                        exButtons[0].button
                    ) { v: View? ->
                        actionV1 =
                            if (exButtons[0].action == null) AuthMaintenanceActionType.DONE else exButtons[0].action!!
                        url = exButtons[0].url
                    }
                } else if (exButtons.size == 2) {
                    builder.setSubButton(
                        exButtons[0].button
                    ) { v: View? ->
                        actionV1 =
                            if (exButtons[0].action == null) AuthMaintenanceActionType.DONE else exButtons[0].action!!
                        url = exButtons[0].url
                    }
                } else if (exButtons.size == 1) {
                    builder.setMainButton(
                        exButtons[0].button
                    ) { v: View? ->
                        actionV1 =
                            if (exButtons[0].action == null) AuthMaintenanceActionType.DONE else exButtons[0].action!!
                        url = exButtons[0].url
                    }
                }
                // The second entry is the sub button when there are three entries and the main
                // button otherwise.
                if (exButtons.size >= 2) {
                    if (exButtons.size == 3) {
                        builder.setSubButton(
                            exButtons[1].button
                        ) { v: View? ->
                            actionV1 =
                                if (exButtons[1].action == null) AuthMaintenanceActionType.DONE else exButtons[1].action!!
                            url = exButtons[1].url
                        }
                    } else {
                        builder.setMainButton(
                            exButtons[1].button
                        ) { v: View? ->
                            actionV1 =
                                if (exButtons[1].action == null) AuthMaintenanceActionType.DONE else exButtons[1].action!!
                            url = exButtons[1].url
                        }
                    }
                }

                // With three entries, the third one takes the main button.
                if (exButtons.size == 3) {
                    builder.setMainButton(
                        exButtons[2].button
                    ) { v: View? ->
                        actionV1 =
                            if (exButtons[2].action == null) AuthMaintenanceActionType.DONE else exButtons[2].action!!
                        url = exButtons[2].url
                    }
                }
            } else {
                // Without extra buttons, the single button's click leaves the default action and
                // url untouched.
                if (authMaintenanceInfo.action == AuthMaintenanceActionType.DONE) {
                    // 닫기
                    builder.setCloseButton(
                        authMaintenanceInfo.button
                    ) { v: View? -> }
                } else {
                    builder.setMainButton(
                        authMaintenanceInfo.button
                    ) { v: View? -> }
                }
            }
        }

        // Raises actionV1 to the largest value among EXIT and all non-null extra-button actions,
        // but never lowers an action that is already higher. On equal values the earlier choice
        // stays. The dismiss listener then applies the result.
        builder.setCancelListener { dialog: DialogInterface? ->
            LoggerImpl.d(
                "maintenanceDialog",
                "=== onCancel ==="
            )
            // 추가 버튼 중 value가 가장 큰 액션을 적용
            var mostImportantAction = AuthMaintenanceActionType.EXIT

            val exButtons = authMaintenanceInfo.exButtons
            if (exButtons != null) {
                for (exButton in exButtons) {
                    val actionType = exButton.action
                    if (actionType != null && mostImportantAction.value < actionType.value) {
                        mostImportantAction = actionType
                    }
                }
            }

            if (actionV1.value < mostImportantAction.value) {
                actionV1 = mostImportantAction
            }
        }

        builder.setDissmissListener { dialog: DialogInterface? ->
            LoggerImpl.d(
                "maintenanceDialog",
                "=== onDismiss ==="
            )

            // An expired timer overrides whatever the buttons or cancel chose, so the listener
            // sees TIMEOVER.
            if (builder.getTimer() == AuthMaintenancePopupDialog.REMAINING_TIME_OVER) {
                actionV1 = AuthMaintenanceActionType.TIMEOVER
            }
            executeButtonAction(activity, actionV1, url, listener)
        }

        // Creating the dialog here satisfies the lateinit field that show and dismiss rely on.
        maintenanceDialog = builder.create()
    }

    /**
     * Same flow as the V1 setup, except that the action is taken from the info without a null
     * fallback and the message may be prefixed with the maintenance period.
     */
    private fun setMaintenanceDialogAuthV4(
        activity: Activity,
        authV4MaintenanceInfo: AuthV4MaintenanceInfo,
        listener: OnDismissListener?
    ) {
        actionV4 = authV4MaintenanceInfo.action
        url = authV4MaintenanceInfo.url
        val builder = AuthMaintenancePopupDialog.Builder(activity)
        val message = StringBuffer()
        // With startDate S and endDate E, the message becomes "S - E", a blank line, then the
        // info's message; if either date is blank, only the message is shown.
        if (!authV4MaintenanceInfo.startDate.isBlank() && !authV4MaintenanceInfo.endDate.isBlank()) {
            message.append(authV4MaintenanceInfo.startDate)
                .append(" - ")
                .append(authV4MaintenanceInfo.endDate)
                .append("\n\n")
        }
        message.append(authV4MaintenanceInfo.message)

        builder.setTitle(authV4MaintenanceInfo.title)
        builder.setMessage(message.toString())
        builder.setTimer(authV4MaintenanceInfo.remainingTime)
        // A non-blank html message replaces the whole composed text, date line included.
        if (dialogType == HivePopupDialogParams.NativeDialogType.BLACKLIST) {
            builder.setDialogType(dialogType)
            val htmlMessage = this.htmlMessage
            if (htmlMessage != null && !htmlMessage.isBlank()) {
                builder.setMessage(htmlMessage)
            }
        }
        if (!authV4MaintenanceInfo.customerButton.isBlank() && !authV4MaintenanceInfo.customerLink.isBlank()) { // 고객센터
            builder.setSubButton(authV4MaintenanceInfo.customerButton) { v: View? ->
                actionV4 = AuthV4MaintenanceActionType.OPEN_URL
                url = authV4MaintenanceInfo.customerLink
            }
            builder.setMainButton(
                authV4MaintenanceInfo.button
            ) { v: View? -> }
        } else {
            val exButtons = authV4MaintenanceInfo.exButtons
            if (exButtons != null && !exButtons.isEmpty()) {
                if (exButtons[0].action == AuthV4MaintenanceActionType.DONE) {
                    // V4 button clicks copy the entry's action as it is; the button layout follows
                    // the same rules as the V1 setup.
                    builder.setCloseButton(exButtons[0].button) { v: View? ->
                        actionV4 = exButtons[0].action
                        url = exButtons[0].url
                    }
                } else if (exButtons.size == 2) {
                    builder.setSubButton(exButtons[0].button) { v: View? ->
                        actionV4 = exButtons[0].action
                        url = exButtons[0].url
                    }
                } else if (exButtons.size == 1) {
                    builder.setMainButton(exButtons[0].button) { v: View? ->
                        actionV4 = exButtons[0].action
                        url = exButtons[0].url
                    }
                }
                if (exButtons.size >= 2) {
                    if (exButtons.size == 3) {
                        builder.setSubButton(
                            exButtons[1].button
                        ) { v: View? ->
                            actionV4 = exButtons[1].action
                            url = exButtons[1].url
                        }
                    } else {
                        builder.setMainButton(
                            exButtons[1].button
                        ) { v: View? ->
                            actionV4 = exButtons[1].action
                            url = exButtons[1].url
                        }
                    }
                }

                if (exButtons.size == 3) {
                    builder.setMainButton(
                        exButtons[2].button
                    ) { v: View? ->
                        actionV4 = exButtons[2].action
                        url = exButtons[2].url
                    }
                }
            } else {
                if (authV4MaintenanceInfo.action == AuthV4MaintenanceActionType.DONE) {
                    // 닫기
                    builder.setCloseButton(
                        authV4MaintenanceInfo.button
                    ) { v: View? -> }
                } else {
                    builder.setMainButton(
                        authV4MaintenanceInfo.button
                    ) { v: View? -> }
                }
            }
        }

        // Unlike the V1 version, every extra-button action takes part in the comparison, because
        // V4 actions are read without a null check.
        builder.setCancelListener { dialog: DialogInterface? ->
            LoggerImpl.d(
                "maintenanceDialog",
                "=== onCancel ==="
            )
            // 추가 버튼 중 value가 가장 큰 액션을 적용
            var mostImportantAction = AuthV4MaintenanceActionType.EXIT

            val exButtons = authV4MaintenanceInfo.exButtons
            if (exButtons != null) {
                for (exButton in exButtons) {
                    val actionType = exButton.action
                    if (mostImportantAction.value < actionType.value) {
                        mostImportantAction = actionType
                    }
                }
            }

            if (actionV4.value < mostImportantAction.value) {
                actionV4 = mostImportantAction
            }
        }

        // executeButtonAction converts the V4 action to the V1 enum, so the listener always
        // receives an AuthMaintenanceActionType.
        builder.setDissmissListener { dialog: DialogInterface? ->
            LoggerImpl.d(
                "maintenanceDialog",
                "=== onDismiss ==="
            )

            if (builder.getTimer() == AuthMaintenancePopupDialog.REMAINING_TIME_OVER) {
                actionV4 = AuthV4MaintenanceActionType.TIMEOVER
            }
            executeButtonAction(activity, actionV4, url, listener)
        }

        maintenanceDialog = builder.create()
    }

    /**
     * Guarded, so a call before the dialog exists does nothing.
     */
    fun dismiss() {
        if (::maintenanceDialog.isInitialized) {
            maintenanceDialog.dismiss()
        }
    }

    fun show() {
        // Posting to the main looper lets show be called from any thread; the dialog appears on a
        // later main-thread pass, not during this call.
        Handler(Looper.getMainLooper()).post { maintenanceDialog.show() }
    }

    /**
     * onDismiss is called for DONE. Other actions reach onDismissWithButtonAction after the auth
     * memory reset, and only when exit events are enabled.
     */
    interface OnDismissListener : DialogInterface.OnDismissListener {
        fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: AuthMaintenanceActionType)
    }
}
