package com.galvivo.ui.repayment.model

/**
 * One refunded purchase to repay. refundIndex identifies it to the server when it is verified.
 */
class RepaymentItem(
    val refundIndex: Int,
    val marketId: Int,
    val marketName: String,
    val marketPid: String,
    val title: String,
    val displayPrice: String,
    val refundTime: String,
    var state: RepaymentState,
)
