/*
 * Ends a SOCIAL_MYINQUIRY_VIEW engagement from the my-inquiry callback with no payload. Query
 * parameters are cleared before, and queued events are handled after.
 */
package com.galvivo.promotion

import com.galvivo.AuthV4
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.userengagement.UserEngagementEvent

class SocialMyInquiryListener : AuthV4.AuthV4ShowMyInquiryListener {

    override fun onAuthV4ShowMyInquiry(result: ResultAPI) {
        UserEngagementEvent.clearQueryParameters()
        PromotionImpl.onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_MYINQUIRY_VIEW, null)
        PromotionImpl.handleEvents()
    }
}
