/*
 * Predicate whose answer for a Scheme comes from PromotionImpl.processPromotionScheme.
 */
package com.galvivo.promotion

import com.galvivo.ui.Scheme

class SchemeFilter : (Scheme) -> Boolean {
    override fun invoke(scheme: Scheme): Boolean {
        return PromotionImpl.processPromotionScheme(scheme)
    }
}
