/*
 * Passes a Scheme to PromotionImpl.processPromotionScheme and returns its Boolean result.
 */
package com.galvivo.promotion

import com.galvivo.ui.Scheme

object PromotionSchemeAction : ((Scheme) -> Boolean) {
    override fun invoke(scheme: Scheme): Boolean {
        return PromotionImpl.processPromotionScheme(scheme)
    }
}
