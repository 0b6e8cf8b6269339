/*
 * Accepts promotion view results for native schemes and does nothing with them.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI

class NativeSchemeViewListener : Promotion.PromotionViewListener {

    override fun onPromotionView(result: ResultAPI, type: Promotion.PromotionViewResultType) { }
}
