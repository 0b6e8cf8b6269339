/*
 * Starts and finishes WeChat Pay purchases of store currency, and reports each outcome to one
 * listener. purchaseLebiOnWechat stores the listener, order id and svc flag in shared fields, then
 * builds and signs a PayReq and sends it through a single lazily created IWXAPI. The payment
 * result arrives later as an Intent. onActivityCreated or onActivityNewIntent pass that Intent to
 * mIWXAPIPayHandler, which picks the success, cancel or fail callback. Every outcome path ends in
 * resetOrder, so only one order can be pending at a time. A second purchase started before the
 * first resolves overwrites the first one's listener and ids.
 */
package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.wechat.WXPayConstants
import com.galvivo.iapv4.wechat.WXPayUtil
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.TreeMap

import org.json.JSONException
import org.json.JSONObject

object LebiOnWXPay {

  private const val TAG = "WeChat"

  /**
   * Resolved lazily and cached in the backing field once non-blank. The config-provider entry
   * whose key matches "wechat" in any letter case is tried first; if several keys match, the last
   * one wins. The "wechat_appid" string resource is the fallback. Exceptions are swallowed, so a
   * blank result just means the lookup runs again on the next read.
   */
  var wechatAppId: String = ""
    get() {
      if (field.isBlank()) {
        val hiveConfigProviders = HiveLifecycle.getHiveConfigProviders()
        hiveConfigProviders?.let { json ->
          try {
            json.keys().forEach { key ->
              if (key.equals("wechat", ignoreCase = true)) {
                field = json.getJSONObject(key).optString("@id", "") ?: ""
              }
            }
          } catch (e: Exception) {
          }
        }

        if (field.isBlank()) {
          try {
            field = Resource.getString("wechat_appid") ?: ""
          } catch(e : Exception) {
          }
        }
      }
      return field
    }

  var wechatPaymentKey: String = ""
    get() {
      if(field.isBlank()) {
        field = Configuration.wechatPaymentKey?.takeIf { it.isNotBlank() } ?: ""
        if (field.isBlank()) {
          val hiveConfigProviders = HiveLifecycle.getHiveConfigProviders()
          hiveConfigProviders?.let { json ->
            try {
              json.keys().forEach { key ->
                if (key.equals("wechat", ignoreCase = true)) {
                  field = json.getJSONObject(key).optString("@paymentKey", "") ?: ""
                }
              }
            } catch (e: Exception) {
            }
          }
        }

        if (field.isBlank()) {
          try {
            field = Resource.getString("wechat_key") ?: ""
          } catch(e : Exception) {
          }
        }
      }

      return field
    }

  //region On WXAPI OnPurchaseListener
  interface OnWXPayListener {
    fun onPurchaseSuccess(data: JSONObject?)
    fun onPurchaseCancel(data: JSONObject?)
    fun onPurchaseFail(data: JSONObject?)
  }

  /**
   * Per-order state, read by the response handler and the fail callback and cleared by resetOrder.
   * mIWXAPI is kept for the process and never reset.
   */
  private var mOnWXPayListener: OnWXPayListener? = null
  private var mIWXAPI: IWXAPI? = null
  private var mOrderId: String? = null // for error callback
  private var mSvc: String? = null // for error callback
  private fun resetOrder() {
    mOnWXPayListener = null
    mOrderId = null
    mSvc = null
  }

  /**
   * Routes a WeChat response by its errCode. A PayResp with ERR_USER_CANCEL goes to
   * onPurchaseCancel and one with ERR_OK goes to onPurchaseSuccess. Any other code, or a response
   * that is not a PayResp, falls through to callOnPurchaseFailBack.
   */
  private val mIWXAPIPayHandler: IWXAPIEventHandler = object : IWXAPIEventHandler {
    override fun onReq(baseReq: BaseReq) {
      LoggerImpl.d(TAG, "mIXAPIPayHandler : onReq!")
    }

    override fun onResp(baseResp: BaseResp) {
      LoggerImpl.d(TAG, "mIXAPIPayHandler : onResp!")

      if (baseResp is PayResp) {
        val msg =
        ("""
                    :: errCode     : ${baseResp.errCode}
                    :: errStr      : ${baseResp.errStr}
                    :: transaction : ${baseResp.transaction}
                    :: openId      : ${baseResp.openId}  
                """.trimIndent())
        LoggerImpl.iL(TAG, msg)
        LoggerImpl.iR(TAG, ":: errCode     :\n:: errStr      :\n:: transaction :\n:: openId      :")
        var jsonData: JSONObject? = null
        if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
          // jsonData is assigned before the puts, so if a put throws, the listener still receives
          // the partly filled object rather than null.
          try {
            jsonData = JSONObject()
            jsonData.put("errCode", baseResp.errCode)
            jsonData.put("errStr", baseResp.errStr)
            jsonData.put("transcation", baseResp.transaction)
            jsonData.put("openId", baseResp.openId)
            jsonData.put("appId", wechatAppId)
            jsonData.put("orderId", mOrderId as Any?)
            jsonData.put("isSvc", mSvc as Any?)
          } catch (e: Exception) {
            LoggerImpl.w(TAG, ":: generating jsonData exception : ")
            e.printStackTrace()
          }
          mOnWXPayListener?.onPurchaseCancel(jsonData)
          resetOrder()
          return
        } else if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
          try {
            jsonData = JSONObject()
            jsonData.put("errCode", baseResp.errCode)
            jsonData.put("errStr", baseResp.errStr)
            jsonData.put("transcation", baseResp.transaction)
            jsonData.put("openId", baseResp.openId)
            jsonData.put("appId", wechatAppId)
            jsonData.put("orderId", mOrderId as Any?)
            jsonData.put("isSvc", mSvc as Any?)
          } catch (e: Exception) {
            LoggerImpl.w(TAG, ":: generating jsonData exception : ")
            e.printStackTrace()
          }
          mOnWXPayListener?.onPurchaseSuccess(jsonData)
          resetOrder()
          return
        }
      }
      callOnPurchaseFailBack(mOnWXPayListener)
    }
  }

  /**
   * Reports failure with errCode set to the string "-1", unlike the numeric codes in onResp. The
   * order state is cleared even when listener is null. If building the JSON fails, the listener
   * receives null.
   */
  internal fun callOnPurchaseFailBack(listener: OnWXPayListener?) {
    if (listener != null) {
      var jsonData: JSONObject? = null
      try {
        jsonData = JSONObject()
        jsonData.put("errCode", "-1")
        jsonData.put("appId", wechatAppId)
        jsonData.put("orderId", mOrderId as Any?)
        jsonData.put("isSvc", mSvc as Any?)
      } catch (e: JSONException) {
        e.printStackTrace()
        jsonData = null
      }
      listener.onPurchaseFail(jsonData)
    }
    resetOrder()
  }

  //endregion On WXAPI OnPurchaseListener

  //region Wechat Sdk
  fun getIWXAPI(activity: Activity?): IWXAPI {
    return getIWXAPI(activity, null)
  }

  /**
   * The first call fixes the instance: later calls return it unchanged and ignore their context
   * and appid. A null context falls back to HiveCoreInitProvider.initContext. Registration uses
   * appid, or wechatAppId when appid is null.
   */
  fun getIWXAPI(context: Context?, appid: String?): IWXAPI {
    if (mIWXAPI == null) {
      mIWXAPI = WXAPIFactory.createWXAPI(context ?: HiveCoreInitProvider.initContext, appid)
      mIWXAPI?.registerApp(appid ?: wechatAppId)
    }
    return mIWXAPI!!
  }

  fun isWechatAppInstalled(context: Context): Boolean {
    return getIWXAPI(context, wechatAppId).isWXAppInstalled
  }

  fun onActivityCreated(activity: Activity) {
    LoggerImpl.d(TAG, "WeChatImpl : onActivityCreated")
    val api = getIWXAPI(activity)
    val intent = activity.intent
    // handleIntent delivers any WeChat response carried by the launching Intent to
    // mIWXAPIPayHandler.
    LoggerImpl.d(TAG, "mIWXAPI.handleIntent : " + api.handleIntent(intent, mIWXAPIPayHandler))
  }

  fun onActivityNewIntent(intent: Intent) {
    LoggerImpl.d(TAG, "WeChatImpl : onActivityNewIntent")
    // Passing a null Activity selects the one-argument overload, so the cached instance is used,
    // or one is created from the init context.
    val api = getIWXAPI(null as Activity?)
    LoggerImpl.d(TAG, "mIWXAPI.handleIntent : " + api.handleIntent(intent, mIWXAPIPayHandler))
  }

  //endregion Wechat Sdk

  //region purchase LEBI(HIVE Store)
  fun purchaseLebiOnWechat(activity: Activity, uri: Uri, listener: OnWXPayListener) {
    mOnWXPayListener = listener

    val partnerId = uri.getQueryParameter("partnerid")
    val prepayId = uri.getQueryParameter("prepay_id")
    val sign = uri.getQueryParameter("package")
    // A cash or money parameter that is not a number throws NumberFormatException here, before any
    // callback runs; a missing one becomes 0.
    val cash = Integer.valueOf(uri.getQueryParameter("cash") ?: "0")
    val lebi = Integer.valueOf(uri.getQueryParameter("money") ?: "0")
    val orderId = uri.getQueryParameter("orderid")
    val timestamp = uri.getQueryParameter("timestamp")
    val sign2 = uri.getQueryParameter("sign")
    val nonce_str = uri.getQueryParameter("nonce_str")
    val svc = uri.getQueryParameter("svc")

    // set for error
    mOrderId = orderId
    mSvc = svc

    val api = getIWXAPI(activity, wechatAppId)

    // check installation
    if (!api.isWXAppInstalled) {
      callOnPurchaseFailBack(mOnWXPayListener)
      return
    }

    // make payReq
    val request = PayReq()
    request.appId = wechatAppId
    request.nonceStr = WXPayUtil.generateNonceStr()
    // Ensures exactly one "Sign=" prefix: "WXPay" becomes "Sign=WXPay", while "Sign=WXPay" is left
    // unchanged.
    request.packageValue = ((if(sign?.startsWith("Sign=") == true) {
      ""
    } else {
      "Sign="
    })) + sign
    request.partnerId = partnerId
    request.prepayId = prepayId
    // Adds 28800 to getCurrentTimestamp() and keeps the first 10 characters of the decimal string;
    // for example, 1000000000 gives "1000028800".
    request.timeStamp =
        ((WXPayUtil.getCurrentTimestamp() + (8 * 60 * 60)).toString()).substring(0, 10)

    val currentTimeMillis = WXPayUtil.getCurrentTimestamp()
    val timestamp2 = (currentTimeMillis + (8 * 60 * 60 * 1000)).toString()     // currentTime + 8HOUR, in milliseconds
    val timestamp1 = (currentTimeMillis + (8 * 60 * 60)).toString()    // currentTime + 8HOUR, in seconds

    // TreeMap keeps the keys in sorted order. The signature is computed over exactly the six
    // fields sent in the request, so changing any request field after this point would invalidate
    // it.
    val signParams: MutableMap<String, String> = TreeMap()
    signParams["appid"] = request.appId
    signParams["noncestr"] = request.nonceStr
    signParams["package"] = request.packageValue
    signParams["partnerid"] = request.partnerId
    signParams["prepayid"] = request.prepayId
    signParams["timestamp"] = request.timeStamp

    try {
      request.sign = WXPayUtil.generateSignature(
        signParams,
        wechatPaymentKey,
        WXPayConstants.SignType.HMACSHA256
      )
    } catch (e: Exception) {
      e.printStackTrace()
      callOnPurchaseFailBack(mOnWXPayListener)
      return
    }

    LoggerImpl.d("request.checkArgs() : " + request.checkArgs())
    // Payment is sent only when the installed WeChat reports an API level at or above this
    // threshold; otherwise the order fails below.
    val wxCheckResult = api.wxAppSupportAPI >= 0x22000001 // check payment sdk
    if (wxCheckResult) {
      orderId?.let {
        WXPayEntryActivity.setOrderId(it)
      }
      // On a successful send the outcome comes later through mIWXAPIPayHandler. A false return,
      // like an unsupported version, reports failure.
      if (api.sendReq(request)) {
        return
      }
    }
    callOnPurchaseFailBack(mOnWXPayListener)
  }
  //endregion purchase LEBI(HIVE Store)
}
