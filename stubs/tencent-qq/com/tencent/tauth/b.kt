// Stand-in for the QQ open SDK QQToken (shrunk name com.tencent.tauth.b).
package com.tencent.tauth

class b internal constructor(val appId: String, val openId: String?, val accessToken: String?)
