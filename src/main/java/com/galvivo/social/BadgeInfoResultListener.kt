/*
 * Adapts a three-argument badge callback to `SocialBadgeListener`. On success the badge passes
 * through; on failure the listener gets the `SocialHIVEResponseFailGetBadgeInfo` code, an empty
 * message and no badge.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageNotiCount
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import kotlin.jvm.internal.Lambda

/**
 * `Lambda<Unit>(3)` declares arity three, matching `Function3`.
 */
internal class BadgeInfoResultListener(private val listener: SocialHive.SocialBadgeListener) : Lambda<Unit>(3),
    Function3<ResultAPI, MessageNotiCount, SocialHive.SocialBadge, Unit> {
    override fun invoke(resultApi: ResultAPI, messageNotiCount: MessageNotiCount, badge: SocialHive.SocialBadge) {
        if (resultApi.isSuccess) {
            listener.onSocialBadge(resultApi, badge)
        } else {
            listener.onSocialBadge(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetBadgeInfo, ""), null)
        }
    }
}
