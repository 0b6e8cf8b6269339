/*
 * When the my-inquiry dialog callback fires, clears query parameters, ends a SOCIAL_MYINQUIRY_VIEW
 * engagement with the result and no payload, then handles queued events.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.userengagement.UserEngagementEvent

class SocialMyInquiryDialogListener : SocialHive.ShowHiveDialogListener {
    override fun onShowHiveDialog(result: ResultAPI) {
        UserEngagementEvent.clearQueryParameters()
        PromotionImpl.onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_MYINQUIRY_VIEW, null)
        PromotionImpl.handleEvents()
    }
}
