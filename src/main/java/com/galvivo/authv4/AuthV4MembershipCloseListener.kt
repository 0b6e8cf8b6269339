package com.galvivo.authv4

import android.app.Dialog
import com.galvivo.ui.view.HiveAnimationButton

/**
 * Close button of the membership dialog: closing dismisses the dialog, which reports its result.
 */
internal class AuthV4MembershipCloseListener(private val dialog: Dialog) : HiveAnimationButton.OnClickedListener {
    override fun onClick() {
        dialog.dismiss()
    }
}
