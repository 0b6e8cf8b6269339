package com.galvivo.ui.repayment.model

/**
 * Where a refunded purchase stands: still to be repaid, repaid, or not payable in the app.
 */
enum class RepaymentState {
    Require,
    Complete,
    Impossible;

    companion object {
        /**
         * The server's status: 1 is repaid, 2 is not payable, anything else still has to be repaid.
         */
        fun fromStatus(status: Int): RepaymentState = when (status) {
            1 -> Complete
            2 -> Impossible
            else -> Require
        }
    }
}
