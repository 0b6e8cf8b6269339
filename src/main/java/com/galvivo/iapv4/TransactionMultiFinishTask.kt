/*
 * Finishes each pid in list order on the currently selected market, waiting for each callback
 * before starting the next. It then reports all results to the listener in one call.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.ResultAPI
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

class TransactionMultiFinishTask(private val marketPidList: ArrayList<String>, private val listener: IAPV4TransactionMultiFinishListener) : Callable<Void?> {

    var resultAPIList = ArrayList<ResultAPI>()
    var resultMarketPidList = ArrayList<String>()

    override fun call(): Void? {
        for (marketPid in marketPidList) {
            val countDownLatch = CountDownLatch(1)
            // Looked up again for every pid; if no market is registered under selectedMarket, !!
            // throws NullPointerException out of call.
            val baseMarketAPI = IAPV4Impl.markets[IAPV4Impl.selectedMarket]
            baseMarketAPI!!.transactionFinish(marketPid, object: IAPV4TransactionFinishListener {
                override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
                    // The two lists stay parallel: index i pairs a result with the pid the
                    // callback reported.
                    resultAPIList.add(result)
                    resultMarketPidList.add(marketPid)
                    countDownLatch.countDown()
                }
            })
            try {
                countDownLatch.await()
            } catch (e: Exception) {
                // Only the timeout of IAPV4Impl.transactionMultiFinish interrupts the wait, and it
                // already reports TIMEOUT for every pid, so the task stops without reporting.
                Thread.currentThread().interrupt()
                return null
            }
        }
        // Reached only when every wait has completed, and it runs on the thread executing call.
        listener.onIAPV4TransactionMultiFinish(resultAPIList, resultMarketPidList)
        return null
    }
}
