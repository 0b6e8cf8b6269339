// Stand-in for the QQ open SDK UiError (shrunk name com.tencent.tauth.e).
package com.tencent.tauth

class e(@JvmField val a: Int, @JvmField val b: String?, @JvmField val c: String?)
