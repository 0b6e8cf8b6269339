/*
 * Passes a completed Cpi request straight to the wrapped callback, unchanged.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Cpi

internal class CpiCallback(private val callback: (Cpi) -> Unit) : (Cpi) -> Unit {
    override fun invoke(request: Cpi) {
        callback(request)
    }
}
