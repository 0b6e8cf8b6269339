/*
 * Implements Promotion.EngagementListener with an empty handler, so the result, event type, state
 * and parameter object passed in have no effect.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import org.json.JSONObject

class LoggedInEngagementListener: Promotion.EngagementListener {

    override fun onEngagement(
        result: ResultAPI,
        engagementEventType: Promotion.EngagementEventType,
        engagementEventState: Promotion.EngagementEventState,
        param: JSONObject?
    ) {
        // Engagement events are ignored here.
    }

}
