package com.galvivo.ui.repayment.model

/**
 * What the repayment screen reports: a row's repay button, the customer support button, the start
 * game button, and the screen closing without finishing.
 */
interface RepaymentListener {
    fun onRepayment(item: RepaymentItem)
    fun onInquiry(url: String?)
    fun onStartGame()
    fun onDestroy()
}
