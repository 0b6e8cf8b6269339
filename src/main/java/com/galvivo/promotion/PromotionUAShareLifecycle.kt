/*
 * Shows an invite share dialog for as long as its host activity lives: onCreate builds it from the
 * message, link and share listener and shows it, and onDestroy dismisses it unless isCalledFinish
 * is set.
 */
package com.galvivo.promotion

import android.app.Activity
import android.os.Bundle

import com.galvivo.Promotion
import com.galvivo.ui.OnActivityLifecycle

class PromotionUAShareLifecycle(
    private val inviteMessage: String,
    private val inviteLink: String,
    private val listener: Promotion.PromotionShareListener
) : OnActivityLifecycle() {

    /**
     * Assigned only in onCreate, so onDestroy running first would throw on the uninitialized
     * lateinit.
     */
    lateinit var promotionUAShareDialog:PromotionUAShareDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        promotionUAShareDialog = PromotionUAShareDialog(activity, inviteMessage, inviteLink, true, listener)
        promotionUAShareDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) promotionUAShareDialog.dismiss()
        super.onDestroy(activity)
    }
}
