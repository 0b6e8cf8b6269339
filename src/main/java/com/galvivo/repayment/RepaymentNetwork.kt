/*
 * Builds and sends the two repayment requests for an account: one fetches refund info and the
 * other verifies a repayment purchase. Each function creates a Protocol from a factory lambda for
 * its request type. It then fills named parameters from Configuration, Platform or Android data,
 * the account and the purchase. Finally it suspends on request() and decodes the reply as that
 * type's response class. Both are suspend functions, so callers must run them inside a coroutine.
 */
package com.galvivo.repayment

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys.KEY_appid
import com.prilerex.hivecore.HiveKeys.KEY_appversion
import com.prilerex.hivecore.HiveKeys.KEY_country
import com.prilerex.hivecore.HiveKeys.KEY_currency
import com.prilerex.hivecore.HiveKeys.KEY_device_model
import com.prilerex.hivecore.HiveKeys.KEY_did
import com.prilerex.hivecore.HiveKeys.KEY_game_language
import com.prilerex.hivecore.HiveKeys.KEY_hive_country
import com.prilerex.hivecore.HiveKeys.KEY_hive_timezone
import com.prilerex.hivecore.HiveKeys.KEY_hiveiap_receipt
import com.prilerex.hivecore.HiveKeys.KEY_language
import com.prilerex.hivecore.HiveKeys.KEY_market_id
import com.prilerex.hivecore.HiveKeys.KEY_market_pid
import com.prilerex.hivecore.HiveKeys.KEY_original_price
import com.prilerex.hivecore.HiveKeys.KEY_os_api_level
import com.prilerex.hivecore.HiveKeys.KEY_os_version
import com.prilerex.hivecore.HiveKeys.KEY_price
import com.prilerex.hivecore.HiveKeys.KEY_receipt_level
import com.prilerex.hivecore.HiveKeys.KEY_refund_idx
import com.prilerex.hivecore.HiveKeys.KEY_request_type
import com.prilerex.hivecore.HiveKeys.KEY_sdk_version
import com.prilerex.hivecore.HiveKeys.KEY_server_id
import com.prilerex.hivecore.HiveKeys.KEY_uid
import com.prilerex.hivecore.HiveKeys.KEY_vid
import com.prilerex.hivecore.HiveKeys.KEY_vid_type
import com.prilerex.hivecore.Platform
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.iapv4.RefundInfo
import com.prilerex.hiveprotocol.iapv4verify.VerifyRepayment
import com.galvivo.IAPV4
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.repayment.model.RepaymentItem

internal object RepaymentNetwork {

    /**
     * Sends only the app and account identity plus two languages: the game language from
     * Configuration and the language from Platform.
     */
    suspend fun refundInfo(account: HiveLifecycle.HiveAccount): RefundInfo.RefundInfoResponse {
        // A new Protocol is built on each call, so parameters never carry over from one request to
        // the next.
        val protocol = Protocol<RefundInfo> {
            RefundInfo()
        }

        protocol.apply {
            setParam(KEY_appid, Configuration.appId)
            setParam(KEY_vid_type, account.vidType)
            setParam(KEY_uid, account.uid)
            setParam(KEY_vid, account.vid)
            setParam(KEY_game_language, Configuration.gameLanguage)
            setParam(KEY_language, Platform.language)
        }

        val request = protocol.request()
        // Any failure in the request or in decoding the RefundInfoResponse reaches the caller,
        // because nothing here catches it.
        return request.getResponse<RefundInfo.RefundInfoResponse>()
    }

    suspend fun verifyRepayment(
        account: HiveLifecycle.HiveAccount,
        item: RepaymentItem,
        receipt: IAPV4.IAPV4Receipt,
        isRefundRequest: Boolean
    ): VerifyRepayment.VerifyRepaymentResponse {
        // Unlike refundInfo, this takes the language from Android.getLanguage() rather than
        // Platform.language. It also adds device, app version, store and price details.
        val protocol = Protocol<VerifyRepayment> {
            VerifyRepayment()
        }
        protocol.apply {
            // The market id comes from the receipt type's value, so the store is named by the
            // receipt and not by configuration.
            setParam(KEY_market_id, receipt.type.value)
            setParam(KEY_appid, Configuration.appId)
            setParam(KEY_appversion, Android.getAppVersion())
            setParam(KEY_did, account.did)
            setParam(KEY_hive_country, Configuration.hiveCountry)
            setParam(KEY_country, Android.getCountry())
            setParam(KEY_language, Android.getLanguage())
            setParam(KEY_game_language, Configuration.gameLanguage)
            setParam(KEY_vid, account.vid)
            setParam(KEY_vid_type, account.vidType)
            setParam(KEY_uid, account.uid)
            setParam(KEY_server_id, Configuration.serverId)
            setParam(KEY_device_model, Android.getDeviceModel())
            setParam(KEY_os_version, Android.getOSVersion())
            setParam(KEY_os_api_level, Android.getOSVersionCode())
            setParam(KEY_sdk_version, Configuration.sdkVersion)
            // Price, original price, currency and store product id all come from the receipt's
            // product, which ties the check to what was actually bought.
            setParam(KEY_price, receipt.product.price)
            setParam(KEY_original_price, receipt.product.originalPrice)
            setParam(KEY_currency, receipt.product.currency)
            setParam(KEY_market_pid, receipt.product.marketPid)
            setParam(KEY_hiveiap_receipt, receipt.hiveiapReceipt)
            setParam(KEY_receipt_level, receipt.receiptLevel)
            setParam(KEY_hive_timezone, Configuration.timezone)
            // 2 = refund request, 1 = normal verification
            setParam(KEY_request_type, if (isRefundRequest) 2 else 1)
            // This is sent for both request types, so even a normal verification (type 1) carries
            // the item's refund index.
            setParam(KEY_refund_idx, item.refundIndex)
        }

        val response = protocol.request()
        return response.getResponse<VerifyRepayment.VerifyRepaymentResponse>()
    }
}
