/*
 * Continues a Lebi purchase once a balance callback arrives, ignoring the balance and result it
 * receives. The purchase goes through LebiStore's helper. A success is recorded in
 * TransactionInfo, and LebiStore.finishPurchaseTransaction then clears isPurchasing and notifies
 * the stored listener.
 */
package com.galvivo.iapv4.lebi

import android.os.Handler
import com.prilerex.hivecore.Configuration
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.iapv4.IAPV4Impl

internal class LebiStorePurchaseChargeListener(
    private val marketPid: String,
    private val additionalInfo: String?,
    private val handler: Handler,
    private val listener: IAPV4.IAPV4PurchaseListener
): IAPV4.IAPV4BalanceInfoListener {
    override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
        // The helper callback's result replaces the balance result. Its code is converted and the
        // rest runs on the given handler, as in the direct purchase path.
        LebiStore.mHelper.purchase(marketPid, marketPid, additionalInfo) { result, pid, transactionId, subTransactionId, purchaseInfo ->
            LebiStore.lebiIAPV4ErrorCodeConvert(result)
            handler.post {
                if (result.isSuccess && purchaseInfo != null) {
                    val transaction = IAPV4Impl.TransactionInfo.Transaction(IAPV4.IAPV4Type.HIVE_LEBI.value, transactionId)
                    transaction.serverId = Configuration.serverId
                    transaction.additionalInfo = subTransactionId
                    transaction.purchaseVid = purchaseInfo.vid.toString()
                    transaction.receipt = purchaseInfo.originalJson
                    IAPV4Impl.TransactionInfo.add(transaction)
                }
                LebiStore.finishPurchaseTransaction(result, transactionId, subTransactionId, purchaseInfo, listener)
            }
        }
    }
}
