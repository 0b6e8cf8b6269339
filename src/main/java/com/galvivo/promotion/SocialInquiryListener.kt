/*
 * Ends a SOCIAL_INQUIRY_VIEW engagement from the inquiry callback with no payload. Query
 * parameters are cleared first, and queued events are handled afterwards.
 */
package com.galvivo.promotion

import com.galvivo.AuthV4
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.userengagement.UserEngagementEvent

class SocialInquiryListener : AuthV4.AuthV4ShowInquiryListener {

    override fun onAuthV4ShowInquiry(result: ResultAPI) {
        UserEngagementEvent.clearQueryParameters()
        PromotionImpl.onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_INQUIRY_VIEW, null)
        PromotionImpl.handleEvents()
    }
}
