/*
 * Copies the messageCount from a completed MessageNotiCount response into a new SocialBadge. It
 * then calls the callback with the ResultAPI that HiveGraph derives from the same response, the
 * request, and that badge.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageNotiCount
import com.galvivo.ResultAPI
import com.galvivo.SocialHive.SocialBadge

internal class MessageNotiCountHandler(private val callback: (resultAPI: ResultAPI, baseRequest: MessageNotiCount, socialBadge: SocialBadge) -> Unit) : (MessageNotiCount) -> Unit {
    override fun invoke(p1: MessageNotiCount) {
        SocialBadge().apply {
            // This is the only value copied into the badge, and it is set before the ResultAPI is
            // derived, whatever that result turns out to be.
            messageCount = p1.response.messageCount
        }.let { socialBadge ->
            callback(
                HiveGraph.toResultAPI(p1.response),
                p1,
                socialBadge
            )
        }
    }
}
