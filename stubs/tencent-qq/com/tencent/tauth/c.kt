// Stand-in for the QQ open SDK IUiListener (shrunk name com.tencent.tauth.c).
package com.tencent.tauth

interface c {
    fun onComplete(response: Any)

    fun onError(error: e)

    fun onCancel()
}
