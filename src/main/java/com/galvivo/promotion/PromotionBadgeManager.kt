/*
 * Records and reads, per badge target, the moment promotion contents were last requested, stored
 * as epoch seconds in the shared Property store. Each storage key is the target's promotionKey,
 * followed by contentKey when one is given and not blank. memorizeContentsRequest writes the
 * current time under that key and persists the store. It then logs the age of the NEWS and NOTICE
 * entries, which it reads through getTimeContentsRequested.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionBadgeTarget
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

object PromotionBadgeManager {

    enum class BadgeType(val value: String) {
        NEW("new"),
        HOT("hot")
    }

    /**
     * Debug logging only. Each elapsed value is nowSeconds minus the stored time, so a target with
     * nothing stored shows the full epoch seconds as its age.
     */
    private fun printTimeCoutentsRequested() {
        val nowSeconds = System.currentTimeMillis() / 1000L
        LoggerImpl.d(Promotion.TAG, "[BadgeManager::printTimeContentsRequested()] : ")
        LoggerImpl.d(Promotion.TAG,":: Let's check the time contents has requested. \n:: Now : $nowSeconds")

        val timeContentsRequestedNews = getTimeContentsRequested(PromotionBadgeTarget.NEWS)
        val timeContentsRequestedNotice = getTimeContentsRequested(PromotionBadgeTarget.NOTICE)
        LoggerImpl.d(Promotion.TAG,":: [timeContentsRequestedNews] was called at $timeContentsRequestedNews and is ${(nowSeconds - timeContentsRequestedNews) /3600} h ${(nowSeconds - timeContentsRequestedNews) /60} m ${(nowSeconds - timeContentsRequestedNews)} s before.")
        LoggerImpl.d(Promotion.TAG,":: [timeContentsRequestedNotice] was called at $timeContentsRequestedNotice and is ${(nowSeconds - timeContentsRequestedNotice) /3600} h ${(nowSeconds - timeContentsRequestedNotice) /60} m ${(nowSeconds - timeContentsRequestedNotice)} s before.")
    }


    /**
     * Returns 0 when nothing is stored under the key or the stored text is not a valid Long. A
     * null, empty or whitespace-only contentKey falls back to the plain promotionKey.
     */
    fun getTimeContentsRequested(promotionBadgeTarget: PromotionBadgeTarget, contentKey: String? = null) : Long {
        try {
            val key: String = promotionBadgeTarget.promotionKey + if (!contentKey.isNullOrBlank()) contentKey else StringBuilder().toString()
            val value: String? = Property.INSTANCE.getValue( key )
            if (value != null) return value.toLong()
        } catch (e: java.lang.NumberFormatException ) { e.printStackTrace() }

        return 0L
    }


    /**
     * This must use the same key rule as getTimeContentsRequested so that a later read finds the
     * timestamp written here.
     */
    fun memorizeContentsRequest(promotionBadgeTarget: PromotionBadgeTarget,  contentKey: String? = null) {
        val nowSeconds = System.currentTimeMillis() / 1000L

        val key: String = promotionBadgeTarget.promotionKey + if (!contentKey.isNullOrBlank()) contentKey else StringBuilder().toString()
        Property.INSTANCE.setValue(key, nowSeconds.toString())
        // The log shows only the base promotionKey, even when contentKey was appended to the
        // stored key.
        LoggerImpl.d(Promotion.TAG,"[BadgeManager::memorize..()] key : ${promotionBadgeTarget.promotionKey}, value : $nowSeconds")

        // Persists the store right after setting the value, so the timestamp is kept beyond the
        // in-memory Property instance.
        Property.INSTANCE.writeProperties()

        printTimeCoutentsRequested()
    }
}
