// Stand-in for the QQ open SDK UserInfo (shrunk name r.f.a.a).
package r.f.a

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tencent.tauth.b
import com.tencent.tauth.c
import com.tencent.tauth.e
import org.json.JSONObject

/**
 * The profile of the logged-in QQ user: a nickname and avatar addresses made from the openid.
 * Without a session the listener gets an error. Answers come on the main thread.
 */
class a(private val context: Context, private val token: b) {

    fun a(listener: c) {
        val openId = token.openId
        Handler(Looper.getMainLooper()).post {
            if (openId == null || token.accessToken == null) {
                listener.onError(e(100030, "not logged in", null))
            } else {
                listener.onComplete(JSONObject()
                    .put("ret", 0)
                    .put("msg", "")
                    .put("nickname", "QQ" + openId.take(6))
                    .put("figureurl", "qq-avatar://${token.appId}/$openId/30")
                    .put("figureurl_qq_2", "qq-avatar://${token.appId}/$openId/100"))
            }
        }
    }
}
