/*
 * Connects the in-app purchase layer to the ONE store billing plugin. marketConnect asks the
 * plugin for the product catalog, fills oneStoreProducts and sets isInitialized. purchase sends a
 * payment request whose callback parses the JSON reply, maps result codes to ResultAPI values and
 * stores a successful purchase in IAPV4Impl.TransactionInfo. restore and transactionFinish later
 * turn those stored receipts into OneStoreApi4Receipt objects, and transactionFinish removes each
 * one. The cached plugin, the product map and the isPurchasing flag are shared by every call, and
 * onDestroy clears all three.
 */
package com.galvivo.iapv4.onestoreapi4

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.skplanet.dodo.IapPlugin
import com.skplanet.dodo.IapResponse
import com.skplanet.dodo.ProcessType
import com.skplanet.dodo.helper.ConverterFactory
import com.skplanet.dodo.helper.PaymentParams
import com.skplanet.dodo.pdu.Response

/**
 * A single object, so the product map, the purchase flag and the cached plugin are shared by every
 * caller for the life of the process, until onDestroy resets them.
 */
internal object OneStoreApi4 : BaseMarketAPI() {

    /**
     * Built on first access after start or after the last onDestroy, so the context and the
     * environment are fixed until the next onDestroy.
     * TEST and SANDBOX zones use "development"; every other zone, including unknown ones, uses
     * "release".
     */
    private var oneStoreIapPluginInstance: IapPlugin? = null

    private val oneStoreIapPlugin: IapPlugin
        get() = oneStoreIapPluginInstance ?: run {
        // The plugin is bound to the most recent HiveActivity when one is initialized, and
        // otherwise to the context kept by HiveCoreInitProvider. It keeps that context until
        // onDestroy drops the cached instance.
        val context = if (HiveActivity.isActivityInitialized()) HiveActivity.recentActivity else HiveCoreInitProvider.initContext

        val zone = Configuration.zone

        val iapEnvironment = when (zone) {
            Configuration.ZoneType.TEST, Configuration.ZoneType.SANDBOX -> "development"

            else -> "release"
        }

        // The also is attached to the run block, so the field is written only when a new plugin is
        // built, not on every access.
        IapPlugin.getPlugin(context, iapEnvironment)
    }.also { oneStoreIapPluginInstance = it }

    /**
     * Set when a payment request is sent, or while restore finds stored ONE store transactions.
     * Cleared in finishPurchaseTransaction, finishRestoreTransaction, transactionFinish and
     * onDestroy. While it is set, purchase and restore answer IN_PROGRESS at once.
     */
    private var isPurchasing = false

    /**
     * Keyed by marketPid, so a product that appears twice in a catalog reply keeps only the last
     * entry. The map is never cleared here, so products from an earlier connect stay in it.
     */
    internal var oneStoreProducts = hashMapOf<String, OneStoreApi4Product>()

    init {
        LoggerImpl.d("[HiveIAP] create OneStoreApi4")
    }

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 marketConnect")

        // Always holds ONESTORE alone, and the same list is passed to the listener on every
        // outcome.
        val marketTypeList = arrayListOf(IAPV4.IAPV4Type.ONESTORE)

        // Probes the class by name before anything touches oneStoreIapPlugin. Because the plugin
        // is built on first access, a missing library is reported as DEVELOPER_ERROR instead of
        // failing when the getter first runs.
        val runResult = runCatching {
            Class.forName("com.skplanet.dodo.IapPlugin")
        }

        var resultApi: ResultAPI

        // A missing library gives DEVELOPER_ERROR, while missing market data gives NETWORK. Both
        // leave isInitialized false and are reported synchronously at the end of the method.
        if (runResult.isFailure) {
            // 라이브러리가 없음
            LoggerImpl.e("[HiveIAP] OneStoreApi4 library not exist.")

            isInitialized = false
            resultApi = ResultAPI(ResultAPI.DEVELOPER_ERROR, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] OneStoreApi4 library not exist.")

        } else if (!isMarketValueInitialized() || market.marketPidList.isEmpty()) {
            // 마켓 값이 없음
            LoggerImpl.e("[HiveIAP] OneStoreApi4 market data is nothing.")

            isInitialized = false
            resultApi = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] OneStoreApi4 market data is nothing.")
        } else {
            // 정상 진행

            market.marketPidList.forEach {
                LoggerImpl.i("[HiveIAP] OneStoreApi4 pid : $it")
            }

            // The result of the catalog request arrives only through this callback. Each branch
            // posts the listener call to the main looper, so the listener runs on the main thread
            // whatever thread the plugin calls back on.
            val callback = object : IapPlugin.RequestCallback {

                override fun onError(reqId: String, errCode: String, errMsg: String) {

                    val errorMessage = "[HiveIAP] OneStoreApi4 requestProductInfo : onError() identifier: $reqId code: $errCode msg: $errMsg"

                    LoggerImpl.w(errorMessage)

                    val resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreResponseError, errorMessage)

                    Handler(Looper.getMainLooper()).post {
                        listener.onIAPV4MarketInfo(resultApi, marketTypeList)
                    }
                }

                // Checks in order: missing or zero-length content, JSON that does not convert, a
                // code other than "0000", and a null product list. The first check that fails
                // decides the error that is posted.
                override fun onResponse(data: IapResponse?) {
                    LoggerImpl.i("[HiveIAP] OneStoreApi4 requestCommand - request_product_info : onResponse()")

                    val resultApi =  if (data == null || data.contentLength == 0L) {
                        val errorMessage = "[HiveIAP] OneStoreApi4 onResponse() response data is null."

                        LoggerImpl.w(errorMessage)

                        ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4OneStoreNetworkError, errorMessage)
                    }else {
                        val response = ConverterFactory.getConverter().fromJson(data.contentToString)

                        if (response == null) {
                            val errorMessage = "[HiveIAP] OneStoreApi4 response is null."

                            LoggerImpl.w(errorMessage)

                            ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4OneStoreInvalidResponseData, errorMessage)
                        } else {
                            val message = "requestProductInfo - onResponse() From: \n----------\n${data.contentToString}\n----------\nTo:$response\n----------"

                            LoggerImpl.i("[HiveIAP] OneStoreApi4 $message")

                            // Only "0000" counts as success. Any other code, including a null one,
                            // takes the error branch with RESPONSE_FAIL.
                            if ("0000" == response.result.code) {
                                // 성공

                                if (response.result.product != null) {

                                    LoggerImpl.d("[HiveIAP] OneStoreApi4 initialize success")

                                    val message = "[HiveIAP] OneStoreApi4 initialize success"

                                    val successResult = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, message)

                                    // A product whose OneStoreApi4Product constructor throws is
                                    // skipped without a log line. The connect still succeeds, and
                                    // isInitialized is still set to true, even when every product
                                    // is skipped.
                                    response.result.product.forEach { product ->

                                        val oneStoreProductResult = runCatching {
                                            OneStoreApi4Product(product)
                                        }

                                        if (oneStoreProductResult.isSuccess) {
                                            val oneStoreProduct = oneStoreProductResult.getOrThrow()

                                            oneStoreProducts[oneStoreProduct.marketPid] = oneStoreProduct
                                        }
                                    }

                                    isInitialized = true

                                    successResult

                                } else {
                                    // productList is null
                                    val errorMessage = "[HiveIAP] OneStoreApi4 productList is null"

                                    LoggerImpl.w(errorMessage)

                                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreProductNotExist, errorMessage)
                                }

                            } else {
                                // 에러
                                val errorMessage = "[HiveIAP] OneStoreApi4 requestProductInfo error: ${response.result.code}, msg: ${response.result.message}"

                                LoggerImpl.w(errorMessage)

                                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreResponseError, errorMessage)
                            }
                        }
                    }

                    Handler(Looper.getMainLooper()).post {
                        listener.onIAPV4MarketInfo(resultApi, marketTypeList)
                    }
                }
            }

            // The product request is keyed by marketAppId, not by the pid list logged above. The
            // plugin returns a request id at once, and the catalog itself comes later through the
            // callback.
            val requestId = oneStoreIapPlugin.sendCommandProductInfo(callback, ProcessType.FOREGROUND_IF_NEEDED, market.marketAppId)

            // A null or blank request id is treated as a failed send. The NETWORK error is posted
            // to the main looper, just as the callback posts its results.
            if (requestId.isNullOrBlank()) {
                val errorMessage = "[HiveIAP] OneStoreApi4 requestProductInfo : request failure : RequestId is invalid"

                LoggerImpl.w(errorMessage)

                resultApi = ResultAPI(
                    ResultAPI.NETWORK, ResultAPI.Code.IAPV4OneStoreError, errorMessage
                )

                Handler(Looper.getMainLooper()).post {
                    listener.onIAPV4MarketInfo(resultApi, marketTypeList)
                }

            } else {
                LoggerImpl.i("[HiveIAP] OneStoreApi4 requestProductInfo - requestId : $requestId")

            }
            // Returns without touching the listener, because every later outcome is delivered
            // through the callback or the post above.
            return
        }

        listener.onIAPV4MarketInfo(resultApi, marketTypeList)
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 getProductInfo")

        // The map values are copied into a new ArrayList, so later changes to oneStoreProducts do
        // not alter the list that was handed over.
        internalProductInfo("OneStoreApi4", ArrayList(oneStoreProducts.values), listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 getSubscriptionProductInfo(subscription)")

        // Receives the same full product list as getProductInfo. Selecting subscription products,
        // if any selection is made, is left to internalSubscriptionProductInfo.
        internalSubscriptionProductInfo("OneStoreApi4", ArrayList(oneStoreProducts.values), listener)
    }

    /**
     * At most one purchase runs at a time. The flag is raised only after both guards below pass,
     * so a rejected call leaves any running purchase undisturbed.
     */
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 purchase")

        if (isPurchasing) {
            val errorMessage = "[HiveIAP] OneStoreApi4 purchase error: now Purchasing!"

            LoggerImpl.e(errorMessage)

            val resultApi = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, errorMessage)

            IAPV4Impl.onPurchaseFinish(resultApi, null, listener)

            return
        }

        // A pid with no known product info is rejected with IAPV4NeedMarketConnect before any
        // request is sent.
        if (getProductInfo(marketPid) == null) {
            val errorMessage = "[HiveIAP] OneStoreApi4 purchase error: need product info for market pid: $marketPid"

            LoggerImpl.w(errorMessage)

            val resultApi = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4NeedMarketConnect, errorMessage)

            IAPV4Impl.onPurchaseFinish(resultApi, null, listener)

            return
        }

        LoggerImpl.i("[HiveIAP] OneStoreApi4 purchase - marketAppId: ${market.marketAppId}, marketPid: $marketPid, additionalInfo: $additionalInfo")

        // Raised before the request is built, and lowered by finishPurchaseTransaction on every
        // outcome, including a blank request id.
        isPurchasing = true

        val paymentParamsBuilder = PaymentParams.Builder(market.marketAppId, marketPid)

        // additionalInfo is passed to the plugin as the tid only when it is non-blank. It is
        // stored unchanged on the transaction either way.
        if (!additionalInfo.isNullOrBlank()) {
            paymentParamsBuilder.addTid(additionalInfo)
        }

        // Prefers vid and falls back to uid. Every transaction built below uses the same rule for
        // purchaseVid.
        val gameUserId = HiveLifecycle.account.vid ?: HiveLifecycle.account.uid

        paymentParamsBuilder.addGameUserId(gameUserId)

        val params = paymentParamsBuilder.build()

        val callback = object : IapPlugin.RequestCallback {

            // An error before any reply. Code "-101" maps to CANCELED and every other code to
            // IAPV4OneStoreFailPayment. The transaction is built with a null receipt and is not
            // stored, so it only carries data to the listener.
            override fun onError(reqId: String, errCode: String, errMsg: String) {

                LoggerImpl.w("[HiveIAP] OneStoreApi4 requestPurchaseItem : onError() identifier: $reqId code: $errCode msg: $errMsg")

                // 유저 cancel 에러 : -101
                val resultAPI = if ("-101" == errCode){
                    ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "[HiveIAP] OneStoreApi4 requestPurchaseItem - user cancel")
                }else {
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreFailPayment,
                        "[HiveIAP] OneStoreApi4 requestPurchaseItem : onError() identifier: $reqId code: $errCode msg: $errMsg"
                    )
                }

                val transaction = IAPV4Impl.TransactionInfo.Transaction(
                    IAPV4.IAPV4Type.ONESTORE.value,
                    marketPid
                ).apply {
                    serverId = Configuration.serverId
                    this.additionalInfo = additionalInfo
                    purchaseVid = HiveLifecycle.account.vid ?: HiveLifecycle.account.uid
                    receipt = null
                }

                finishPurchaseTransaction(resultAPI, transaction, listener)
            }

            // Only a "0000" reply keeps the raw JSON as receiptData. For example, a reply coded
            // "9200" maps to CANCELED with no receipt, and "1234" maps to RESPONSE_FAIL with
            // IAPV4FailPayment.
            override fun onResponse(data: IapResponse?) {
                LoggerImpl.i("[HiveIAP] OneStoreApi4 requestPurchaseItem : onResponse")

                val resultApi: ResultAPI

                var receiptData: String? = null

                // Uses <= 0 here, where the catalog callback tests == 0; both treat an empty reply
                // as a NETWORK error.
                if (data == null || data.contentLength <= 0L) {
                    val errorMessage = "[HiveIAP] OneStoreApi4 onResponse() response data is null."

                    LoggerImpl.w(errorMessage)

                    resultApi = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4OneStoreNetworkError, errorMessage)
                } else {
                    val response = ConverterFactory.getConverter().fromJson(data.contentToString)

                    if (response == null) {
                        val errorMessage = "[HiveIAP] OneStoreApi4 onResponse() invalid response data"

                        LoggerImpl.w(errorMessage)

                        resultApi = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4OneStoreInvalidResponseData, errorMessage)

                    } else {
                        val message = "requestPurchaseItem - onResponse() From: \n----------\n${data.contentToString}\n----------\nTo:$response\n----------"

                        LoggerImpl.i("[HiveIAP] OneStoreApi4 $message")

                        when (response.result.code) {

                            "0000" -> {

                                LoggerImpl.i("[HiveIAP] OneStoreApi4 onResponse() response code success")

                                resultApi = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] OneStoreApi4 onResponse() response code success")

                                // The unparsed JSON string is kept, not the parsed Response.
                                // finishPurchaseTransaction and the restore and finish paths parse
                                // it again from the stored transaction.
                                receiptData = data.contentToString
                            }

                            "9100", "9200", "9300" -> {

                                LoggerImpl.d("[HiveIAP] OneStoreApi4 Failed to request to purchase a item - user cancel")

                                resultApi = ResultAPI(
                                    ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment,
                                    "[HiveIAP] OneStoreApi4 Failed to request to purchase a item - user cancel"
                                )
                            }

                            else -> {

                                val message =
                                    "[HiveIAP] OneStoreApi4 Failed to request to purchase a item: ${response.result.code}, ${response.result.message}"

                                LoggerImpl.w(message)

                                resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, message)
                            }
                        }
                    }
                }

                val transaction = IAPV4Impl.TransactionInfo.Transaction(
                    IAPV4.IAPV4Type.ONESTORE.value,
                    marketPid
                ).apply {
                    serverId = Configuration.serverId
                    this.additionalInfo = additionalInfo
                    purchaseVid = HiveLifecycle.account.vid ?: HiveLifecycle.account.uid
                    receipt = receiptData
                }

                // Only a successful purchase is added to TransactionInfo, where it stays until
                // transactionFinish removes it. That stored copy is what restore reads back.
                if (resultApi.isSuccess) {
                    // success
                    IAPV4Impl.TransactionInfo.add(transaction)
                }

                // Called on every reply path, so isPurchasing is always lowered once a reply
                // arrives.
                finishPurchaseTransaction(resultApi, transaction, listener)
            }
        }

        val requestId = oneStoreIapPlugin.sendPaymentRequest(callback, params)

        // A blank id means no callback is expected for this request. The failure goes through
        // finishPurchaseTransaction directly, which also lowers isPurchasing, and it is reported
        // synchronously rather than posted.
        if (requestId.isNullOrBlank()) {
            val errorMessage = "[HiveIAP] OneStoreApi4 requestPurchaseItem : request failure : RequestId is invalid"

            LoggerImpl.w(errorMessage)

            val resultAPI = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4OneStoreInvalidResponseData, errorMessage)

            val transaction = IAPV4Impl.TransactionInfo.Transaction(
                IAPV4.IAPV4Type.ONESTORE.value,
                marketPid
            ).apply {
                serverId = Configuration.serverId
                this.additionalInfo = additionalInfo
                purchaseVid = HiveLifecycle.account.vid ?: HiveLifecycle.account.uid
                receipt = null
            }
            finishPurchaseTransaction(resultAPI, transaction, listener)
        } else {
            LoggerImpl.i("[HiveIAP] OneStoreApi4 requestPurchaseItem - requestId : $requestId")
        }
    }

    /**
     * Restore does not ask the plugin for anything. It only replays purchases already stored in
     * TransactionInfo under the ONESTORE market id.
     */
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 restore")

        if (isPurchasing) {

            val errorMessage = "[HiveIAP] OneStoreApi4 restore error: now Purchasing!"

            LoggerImpl.e(errorMessage)

            val resultApi = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, errorMessage)

            IAPV4Impl.onRestoreFinish(resultApi, null, listener)

            return
        }

        // Here isPurchasing is used as a found flag. It becomes true if at least one stored
        // transaction belongs to ONESTORE, and finishRestoreTransaction lowers it again.
        IAPV4Impl.TransactionInfo.get().forEach {

            if (it.marketId == IAPV4.IAPV4Type.ONESTORE.value) {

                isPurchasing = true
            }
        }

        // If no stored transaction matched, the flag is still false and RESTORE_NOT_OWNED is
        // reported without building any receipt.
        if (isPurchasing) {

            finishRestoreTransaction(listener)

        } else {

            val errorMessage = "[HiveIAP] OneStoreApi4 restore transaction is nothing"

            LoggerImpl.i(errorMessage)

            val resultApi = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, errorMessage)

            IAPV4Impl.onRestoreFinish(resultApi, null, listener)
        }
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 transactionFinish : $marketPid")

        // Finds the stored transaction by market and pid. Only transactions stored after a
        // successful purchase can match.
        val transaction =
            IAPV4Impl.TransactionInfo.get(IAPV4.IAPV4Type.ONESTORE.value, marketPid)

        val resultApi: ResultAPI
        var receipt: OneStoreApi4Receipt? = null

        if (transaction != null) {

            var response: Response?

            try {
                // Parse errors are caught here and treated like a null Response, so a damaged
                // receipt ends in IAPV4OneStoreFinishFail rather than an exception.
                response = ConverterFactory.getConverter().fromJson(transaction.receipt)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] OneStoreApi4 invalid transaction data: $e")

                response = null
            }

            // Needs both a parsed receipt and known product info to build a receipt. If either is
            // missing, the call fails with RESPONSE_FAIL.
            val product = getProductInfo(transaction.marketPid)

            if (response == null || product == null) {

                val errorMessage = "[HiveIAP] OneStoreApi4 invalid transaction data"

                LoggerImpl.w(errorMessage)

                resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreFinishFail, errorMessage)

            } else {

                LoggerImpl.d("[HiveIAP] OneStoreApi4 transaction consume : $transaction")

                // The no-argument ResultAPI is reported together with the built receipt.
                resultApi = ResultAPI()

                receipt =
                    OneStoreApi4Receipt(product, transaction.additionalInfo, transaction.purchaseVid, response)
            }

            // The transaction is removed whether or not a receipt could be built, so a damaged
            // entry is dropped rather than retried on the next restore.
            IAPV4Impl.TransactionInfo.remove(transaction)
        } else {

            val errorMessage =
                "[HiveIAP] OneStoreApi4 transactionFinish consume - not owned purchase item : $marketPid"

            LoggerImpl.w(errorMessage)

            resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreFinishFail, errorMessage)
        }

        // Lowered on every path, including an unknown pid.
        isPurchasing = false

        IAPV4Impl.onTransactionFinish(resultApi, marketPid, receipt, listener)
    }

    /**
     * Builds one receipt for each stored ONESTORE transaction that parses and has known product
     * info. Others are logged and skipped. Nothing is removed from TransactionInfo, so restored
     * items remain until transactionFinish is called for each pid.
     */
    private fun finishRestoreTransaction(restoreListener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 finish restore transaction")

        val restoreList = arrayListOf<IAPV4.IAPV4Receipt>()

        IAPV4Impl.TransactionInfo.get().forEach { transaction ->
            if (transaction.marketId == IAPV4.IAPV4Type.ONESTORE.value) {

                var response: Response? = null

                try {
                    // Parse errors are caught and leave response null, so one bad entry skips only
                    // that transaction.
                    response = ConverterFactory.getConverter().fromJson(transaction.receipt)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAP] OneStoreApi4 invalid response data: $e")
                }

                val product = getProductInfo(transaction.marketPid)

                if (response == null || product == null) {
                    LoggerImpl.w("[HiveIAP] OneStoreApi4 invalid response data")
                } else {
                    restoreList.add(
                        OneStoreApi4Receipt(product, transaction.additionalInfo, transaction.purchaseVid, response)
                    )
                }
            }
        }

        val resultApi: ResultAPI

        // Reached when transactions were found but none could be turned into a receipt. For
        // example, two stored entries whose products are no longer known give RESTORE_NOT_OWNED.
        if (restoreList.isNullOrEmpty()) {

            val errorMessage = "[HiveIAP] OneStoreApi4 restore not owned."

            LoggerImpl.i(errorMessage)

            resultApi = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore, errorMessage)

            isPurchasing = false
            IAPV4Impl.onRestoreFinish(resultApi, null, restoreListener)
        } else {

            val message = "[HiveIAP] OneStoreApi4 restore success: ${restoreList.size}"

            LoggerImpl.i(message)

            resultApi = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, message)

            isPurchasing = false
            IAPV4Impl.onRestoreFinish(resultApi, restoreList, restoreListener)
        }
    }

    /**
     * The single exit for every purchase outcome. It turns a success into a receipt, lowers
     * isPurchasing and reports through IAPV4Impl.onPurchaseFinish.
     */
    private fun finishPurchaseTransaction(
        result: ResultAPI,
        transaction: IAPV4Impl.TransactionInfo.Transaction,
        purchaseListener: IAPV4.IAPV4PurchaseListener
    ) {

        LoggerImpl.d("[HiveIAP] OneStoreApi4 finish purchase transaction: ${result}")

        var resultApi = result
        var receipt: OneStoreApi4Receipt? = null

        if (resultApi.isSuccess) {

            val response = ConverterFactory.getConverter().fromJson(transaction.receipt)

            val product = getProductInfo(transaction.marketPid)

            // A success whose receipt cannot be parsed, or whose product is unknown, is downgraded
            // to IAPV4OneStoreFinishFail. The transaction already added to TransactionInfo is left
            // there.
            if (response == null || product == null) {

                LoggerImpl.w("[HiveIAP] OneStoreApi4 invalid response data")

                resultApi =
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreFinishFail, "[HiveIAP] OneStoreApi4 invalid response data")
            } else {
                receipt =
                    OneStoreApi4Receipt(product, transaction.additionalInfo, transaction.purchaseVid, response)
            }
        }

        isPurchasing = false

        IAPV4Impl.onPurchaseFinish(resultApi, receipt, purchaseListener)
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] OneStoreApi4 destroy")

        // Only a plugin that was already created is shut down, so none is created just to be
        // shut down. Any exception from exit is swallowed.
        oneStoreIapPluginInstance?.let { plugin ->
            runCatching {
                plugin.exit()
            }
        }

        // Dropping the instance makes the next access to oneStoreIapPlugin build a new plugin with
        // the then-current context and zone.
        oneStoreIapPluginInstance = null

        // Resetting isInitialized and isPurchasing makes a later use of the market start from a
        // fresh marketConnect with no purchase in flight; oneStoreProducts is not cleared.
        isInitialized = false

        isPurchasing = false

        // Called after the local state is reset, so any cleanup in the base class runs with this
        // object already disconnected.
        super.onDestroy(activity)
    }
}
