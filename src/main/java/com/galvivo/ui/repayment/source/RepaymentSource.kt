package com.galvivo.ui.repayment.source

import com.galvivo.ui.repayment.model.RepaymentItem
import com.galvivo.ui.repayment.model.RepaymentState

/**
 * The data the repayment screen shows. Items of selectedMarketId come first in sortedList, the
 * others follow by market, each market in refund order.
 */
class RepaymentSource(
    val guideTitle: String,
    val guideContent: String,
    val csCode: String,
    val inquiryUrl: String?,
    val selectedMarketId: Int,
    items: List<RepaymentItem>,
) {
    val sortedList: List<RepaymentItem> = items.sortedWith(
        compareBy<RepaymentItem>({ it.marketId != selectedMarketId }, { it.marketId }, { it.refundIndex })
    )

    val fullCount: Int
        get() = sortedList.size

    val completeCount: Int
        get() = sortedList.count { it.state == RepaymentState.Complete }

    /**
     * Items of the market that still have to be repaid.
     */
    fun getRemainCount(marketId: Int): Int =
        sortedList.count { it.marketId == marketId && it.state == RepaymentState.Require }

    /**
     * True once nothing payable is left to repay; items that are not payable do not hold the
     * player back.
     */
    fun isFullComplete(): Boolean = sortedList.none { it.state == RepaymentState.Require }
}
