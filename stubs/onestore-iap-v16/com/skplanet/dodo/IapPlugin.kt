// Stand-in for ONE store IAP API v16 plugin's IapPlugin (com.skplanet.dodo), not served by Maven Central.
package com.skplanet.dodo

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.skplanet.dodo.helper.PaymentParams
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Answers like a ONE store account: the product query succeeds ("0000") with the products of
 * [catalog] and a payment ends unpaid (onError "-101", closed without paying). Answers are posted to
 * the main thread; exit drops the ones not yet delivered.
 */
class IapPlugin private constructor(private val context: Context, private val environment: String) {

    interface RequestCallback {
        fun onError(reqId: String, errCode: String, errMsg: String)
        fun onResponse(data: IapResponse?)
    }

    private val handler = Handler(Looper.getMainLooper())

    fun sendCommandProductInfo(callback: RequestCallback, processType: ProcessType, appId: String): String {
        val reqId = UUID.randomUUID().toString()
        val response = JSONObject()
            .put("api_version", "4")
            .put("identifier", reqId)
            .put("method", "request_product_info")
            .put("result", JSONObject().put("code", "0000").put("message", "").put("product", JSONArray(catalog)).put("count", catalog.size))
        handler.post { callback.onResponse(IapResponse(response.toString())) }
        return reqId
    }

    fun sendPaymentRequest(callback: RequestCallback, params: PaymentParams): String {
        val reqId = UUID.randomUUID().toString()
        handler.post { callback.onError(reqId, "-101", "The payment was closed without paying (${params.productId})") }
        return reqId
    }

    fun exit() {
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        /** The app's products (id, name, type, kind, price) as the store lists them; empty until a test fills it. */
        val catalog = mutableListOf<JSONObject>()

        @JvmStatic
        fun getPlugin(context: Context, environment: String) = IapPlugin(context, environment)
    }
}
