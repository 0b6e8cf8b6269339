package com.galvivo.repayment

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.R
import com.galvivo.ui.repayment.RepaymentUi
import com.galvivo.ui.repayment.model.RepaymentItem
import com.galvivo.ui.repayment.model.RepaymentListener
import com.galvivo.ui.repayment.model.RepaymentState
import com.galvivo.ui.repayment.source.RepaymentSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The repayment flow of a player whose purchases were refunded. show() reads the refunded items of
 * the signed-in account and lists them; each one is bought again through the IAP v4 market and
 * verified with the server. onFinish runs when the player starts the game, when the screen closes,
 * or at once when nothing is left to repay or the list cannot be read.
 */
class Repayment(private val activity: Activity) {

    private val scope = CoroutineScope(Dispatchers.Main)

    fun show(onFinish: () -> Unit) {
        scope.launch {
            val account = HiveLifecycle.account
            val response = runCatching { withContext(Dispatchers.IO) { RepaymentNetwork.refundInfo(account) } }
                .onFailure { LoggerImpl.w("[Repayment] refundInfo exception: $it") }
                .getOrNull()
            val source = response?.takeIf { it.isSuccess() }?.let { createSource(it.contentJSONObject) }
            if (source == null || source.isFullComplete()) {
                LoggerImpl.i("[Repayment] nothing to repay")
                onFinish()
                return@launch
            }

            val ui = RepaymentUi(activity, source)
            ui.show(object : RepaymentListener {
                override fun onRepayment(item: RepaymentItem) {
                    repay(item, ui)
                }

                override fun onInquiry(url: String?) {
                    if (url.isNullOrBlank()) return
                    try {
                        (ui.lunchActivity ?: activity).startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        LoggerImpl.w("[Repayment] no app opens $url")
                    }
                }

                override fun onStartGame() {
                    onFinish()
                }

                override fun onDestroy() {
                    onFinish()
                }
            })
        }
    }

    /**
     * The server answer lists the refunded items under "refund_list" (refund_idx, market_id,
     * market_pid, title, display_price, refund_time, status) with guide_title, guide_content,
     * cs_code and inquiry_url. The guide falls back to the app's texts.
     */
    private fun createSource(json: JSONObject): RepaymentSource {
        val list = json.optJSONArray("refund_list")
        val items = (0 until (list?.length() ?: 0)).map { index ->
            val item = list!!.getJSONObject(index)
            val marketId = item.optInt("market_id")
            RepaymentItem(
                refundIndex = item.optInt("refund_idx"),
                marketId = marketId,
                marketName = IAPV4.IAPV4Type.findValue(marketId).displayName,
                marketPid = item.optString("market_pid"),
                title = item.optString("title"),
                displayPrice = item.optString("display_price"),
                refundTime = item.optString("refund_time"),
                state = RepaymentState.fromStatus(item.optInt("status")),
            )
        }
        // The market the app pays through now shows its items in detail; without one, the first
        // listed market does.
        val selectedMarketId = IAPV4Impl.selectedMarket.takeIf { it != 0 } ?: items.firstOrNull()?.marketId ?: 0
        return RepaymentSource(
            guideTitle = json.optString("guide_title").ifBlank { activity.getString(R.string.hive_repayment_title) },
            guideContent = json.optString("guide_content").ifBlank { activity.getString(R.string.hive_repayment_guide) },
            csCode = json.optString("cs_code"),
            inquiryUrl = json.optString("inquiry_url").ifBlank { null },
            selectedMarketId = selectedMarketId,
            items = items,
        )
    }

    /**
     * Buys the item again, connecting the market and loading its products first when needed. A
     * purchase the server verifies is finished with the market and the row turns complete;
     * anything else leaves the row to be repaid.
     */
    private fun repay(item: RepaymentItem, ui: RepaymentUi) {
        val purchaseListener = object : IAPV4.IAPV4PurchaseListener {
            override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) {
                if (result.isFailure || iapV4Receipt == null) {
                    LoggerImpl.w("[Repayment] purchase of ${item.marketPid} failed: $result")
                    return
                }
                scope.launch {
                    val verified = runCatching {
                        withContext(Dispatchers.IO) {
                            RepaymentNetwork.verifyRepayment(HiveLifecycle.account, item, iapV4Receipt, false)
                        }.isSuccess()
                    }.getOrDefault(false)
                    LoggerImpl.i("[Repayment] verify ${item.marketPid}: $verified")
                    if (verified) {
                        item.state = RepaymentState.Complete
                        IAPV4Impl.transactionFinish(item.marketPid, object : IAPV4.IAPV4TransactionFinishListener {
                            override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
                                LoggerImpl.d("[Repayment] transactionFinish $marketPid: $result")
                            }
                        })
                        ui.refresh()
                    }
                }
            }
        }
        val purchase = { IAPV4Impl.purchase(item.marketPid, null, purchaseListener) }
        val loadProducts = {
            IAPV4Impl.getProductInfo(object : IAPV4.IAPV4ProductInfoListener {
                override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) {
                    if (result.isSuccess) purchase() else purchaseListener.onIAPV4Purchase(result, null)
                }
            })
        }
        when {
            !IAPV4Impl.isInitialized -> IAPV4Impl.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
                override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
                    if (result.isSuccess) loadProducts() else purchaseListener.onIAPV4Purchase(result, null)
                }
            })
            IAPV4Impl.markets[IAPV4Impl.selectedMarket]?.getProductInfo(item.marketPid) == null -> loadProducts()
            else -> purchase()
        }
    }
}
