/*
 * When the inquiry dialog callback fires, builds a payload from the scheme and an inquiry type. It
 * then clears query parameters, ends a SOCIAL_INQUIRY_VIEW engagement, and handles queued events.
 */
package com.galvivo.promotion

import com.prilerex.hivecore.putCheck
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.userengagement.UserEngagementEvent
import org.json.JSONObject

class SocialInquiryDialogListener(private val scheme: String) : SocialHive.ShowHiveDialogListener {

    override fun onShowHiveDialog(result: ResultAPI) {
        val jsonObject = JSONObject()
        jsonObject.putCheck("scheme", scheme)
        jsonObject.putCheck("type", "inquiry")

        UserEngagementEvent.clearQueryParameters()
        PromotionImpl.onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW, jsonObject)
        PromotionImpl.handleEvents()
    }
}
