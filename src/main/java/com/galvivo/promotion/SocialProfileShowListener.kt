/*
 * Ends a SOCIAL_PROFILE_VIEW engagement from the profile callback with no payload. Query
 * parameters are cleared first, and queued events are handled afterwards.
 */
package com.galvivo.promotion

import com.galvivo.AuthV4
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.userengagement.UserEngagementEvent

class SocialProfileShowListener : AuthV4.AuthV4ShowProfileListener {

    override fun onAuthV4ShowProfile(result: ResultAPI) {
        UserEngagementEvent.clearQueryParameters()
        PromotionImpl.onEngagementEnd(result, Promotion.EngagementEventType.SOCIAL_PROFILE_VIEW, null)
        PromotionImpl.handleEvents()
    }
}
