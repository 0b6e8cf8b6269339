/*
 * Passes each completed MoreGames request to the wrapped callback without reading or changing it.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.MoreGames

internal class MoreGamesCallback(private val callback: (MoreGames) -> Unit) : (MoreGames) -> Unit {
    override fun invoke(request: MoreGames) {
        callback(request)
    }
}
