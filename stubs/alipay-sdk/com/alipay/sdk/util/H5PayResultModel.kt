// Stand-in for Alipay SDK's H5PayResultModel (com.alipay.sdk.util), not served by Maven Central.
package com.alipay.sdk.util

class H5PayResultModel(val resultCode: String?, val returnUrl: String?)
