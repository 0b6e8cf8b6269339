/*
 * Hands out a brand-new AcaLoginPlayGamesService protocol request each time this factory is
 * invoked as a function.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.ProtocolRequest
import com.prilerex.hiveprotocol.socialapi.AcaLoginPlayGamesService

class AcaLoginPlayGamesServiceRequestFactory : () -> ProtocolRequest {
    override fun invoke() = AcaLoginPlayGamesService()
}
