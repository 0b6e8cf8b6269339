/*
 * Hands a completed MoreGamesClick request directly to the wrapped callback, with no processing.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.MoreGamesClick

internal class MoreGamesClickCallback(private val callback: (MoreGamesClick) -> Unit) : (MoreGamesClick) -> Unit {
    override fun invoke(request: MoreGamesClick) {
        callback(request)
    }
}
