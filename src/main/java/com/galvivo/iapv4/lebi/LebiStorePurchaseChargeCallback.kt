package com.galvivo.iapv4.lebi

import android.app.Activity
import android.os.Handler
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl

/**
 * Answer of the charge dialog shown when the balance is too low for a purchase. Charging opens the
 * charge page and continues the same purchase when it closes; cancelling ends the purchase as
 * canceled. Either way the dialog's activity is finished.
 */
internal class LebiStorePurchaseChargeCallback(
    private val activity: Activity,
    private val marketPid: String,
    private val additionalInfo: String?,
    private val handler: Handler,
    private val listener: IAPV4.IAPV4PurchaseListener
) : LebiStoreChargeDialog.LebiChargeListener {

    override fun onCharge() {
        LebiStore.showCharge(LebiStorePurchaseChargeListener(marketPid, additionalInfo, handler, listener))
        // showCharge opens its own activity for the charge page.
        activity.finish()
    }

    override fun onCancel() {
        LoggerImpl.w("[HiveIAP] LebiStore purchase error: lebi charge popup user canceled.")
        // Cancelling ends the purchase, so the flag is cleared before the listener runs.
        LebiStore.isPurchasing = false
        IAPV4Impl.onPurchaseFinish(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment,
            "[HiveIAP] LebiStore purchase error: lebi charge popup user canceled."), null, listener)
        activity.finish()
    }
}
