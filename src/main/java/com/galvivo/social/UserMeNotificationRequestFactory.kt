/*
 * Creates a fresh UserMeNotification protocol request on each call by reflectively invoking its
 * no-argument constructor.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.UserMeNotification

internal class UserMeNotificationRequestFactory : () -> ProtocolRequest {
    override operator fun invoke(): ProtocolRequest {
        return UserMeNotification::class.java.newInstance()
    }
}
