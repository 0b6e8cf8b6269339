/*
 * Sends one ProtocolRequest through the hive core Network, with an optional two-thread retry and a
 * mirror-URL fallback. A Protocol holds one request object, created once by the factory. Setters
 * forward to that object, and request() sends it, passes the Response to its toResponse, and
 * returns the same object. A send runs innerRequest, then mirrorUrl, then retryNetwork, then
 * Network.sync, and blocks the calling thread; request(callback) runs it on its own daemon thread
 * instead.
 */
package com.prilerex.hiveprotocol

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.widget.Toast
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result

class Protocol<T: ProtocolRequest>(createT: () -> T) {
    /**
     * Copied from Configuration once per instance; when false, each send is a single blocking
     * Network.sync call with no extra threads.
     */
    var retryNetwork = Configuration.retryNetwork
    private var x = createT()
    val protocol get() = x
    /**
     * The request parses the reply into itself through toResponse, so the returned value is the
     * same object held in x and every call reuses it.
     */
    private fun innerRequest(): T {
        val request = x
        request.toResponse(mirrorUrl(request.toCoreRequest()))
        return x
    }

    private fun mirrorUrl(coreRequest: Request) = run {
        // In direct mode a known mirror URL becomes the retry target from the first attempt; with
        // retryNetwork off, only the mirror is sent, because retryNetwork sends the retry request
        // when one is given.
        val mirrorUrl1Request: Request? = if (Configuration.isMirrorUrlDirect ) {
            UrlManager.getMirrorUrl(coreRequest.url)?.let {
                coreRequest.copy(url = it)
            }
        } else {
            null
        }

        val mirrorUrl2Request = retryNetwork(coreRequest, mirrorUrl1Request)
        // The fallback lookup runs only when the first attempt failed and no mirror was tried yet;
        // if no mirror URL is found, the first failed response is returned.
        if (!mirrorUrl2Request.isSuccess() && mirrorUrl1Request == null) {
            UrlManager.getMirrorUrl(coreRequest.url)?.let {
                val coreRequestCopy = coreRequest.copy(url = it)
                Logger.e("HiveProtocol", "\n[HiveProtocol] Mirror Url: $it")
                if (Logger.logEnable) {
                    // The toast is posted to the main looper because this method runs on whatever
                    // thread called the request.
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(HiveCoreInitProvider.initContext, "[HIVEProtocol] Mirror Url: $it", Toast.LENGTH_LONG).show()
                    }
                }
                retryNetwork(coreRequest, coreRequestCopy)
            } ?: mirrorUrl2Request
        } else {
            mirrorUrl2Request
        }
    }

    // Thread A sends the original request at once; thread B sends the retry request after 5 seconds.
    // A success on A stops B; a successful response is preferred (B's first), otherwise B's over A's.
    private fun retryNetwork(coreRequest: Request, retryRequest: Request? = null): Response {
        return if (retryNetwork) {
            val httpRetryThreadA = HttpRetryThread("httpRetryThread_${hashCode()}-A").apply { isDaemon = true }
            val httpRetryThreadB = HttpRetryThread("httpRetryThread_${hashCode()}-B").apply { isDaemon = true }
            var exception: Throwable? = null
            try {
                httpRetryThreadA.start()
                httpRetryThreadB.start()
                val handleA = httpRetryThreadA.getThreadHandler()
                val handleB = httpRetryThreadB.getThreadHandler()
                // A success quits B's looper, which drops B's still-pending delayed message, so
                // the retry goes out only if A fails or has not answered within 5 seconds.
                val postA = handleA.post {
                    val request1 = coreRequest
                    val response1 = Network.sync(request1)
                    if (response1.isSuccess()) {
                        httpRetryThreadB.quit()
                    }
                    httpRetryThreadA.response = response1
                    httpRetryThreadA.quit()
                }
                if (!postA) {
                    Logger.w("HiveProtocol", "[HiveProtocol] retryNetwork A handler post failed.")
                }
                val postDelayedB = handleB.postDelayed({
                    val request2 = retryRequest?: coreRequest
                    val response2 = Network.sync(request2)
                    httpRetryThreadB.response = response2
                    // Quitting A's looper does not cut short A's running Network.sync, so the join
                    // still waits for it and A can still store its response.
                    httpRetryThreadA.quit()
                    httpRetryThreadB.quit()
                }, 5000L)
                if (!postDelayedB) {
                    Logger.w("HiveProtocol", "[HiveProtocol] retryNetwork B handler postDelayed failed.")
                }
                // For example, if A fails after 1 s, B fires at 5 s and this call returns only
                // after B's response arrives.
                try {
                    httpRetryThreadA.join()
                } catch (t: Throwable) {}
                try {
                    httpRetryThreadB.join()
                } catch (t: Throwable) {}
            } catch (t: Throwable) {
                exception = t
            }
            exception?.let {
                Logger.w("HiveProtocol", "[HiveProtocol] retryNetwork Exception: $exception")
            }
            try {
                httpRetryThreadA.interrupt()
            } catch (t: Throwable) {}
            try {
                httpRetryThreadB.interrupt()
            } catch (t: Throwable) {}
            // A successful response wins, B's first; otherwise B's response wins over A's; if neither
            // thread stored one, a Failed result for the original request is returned.
            httpRetryThreadB.response?.takeIf { it.isSuccess() } ?: httpRetryThreadA.response?.takeIf { it.isSuccess() }
                ?: httpRetryThreadB.response ?: httpRetryThreadA.response ?: Response(request = coreRequest, result = Result(Result.Code.Failed))
        } else {
            Network.sync(retryRequest?: coreRequest)
        }
    }
    private inner class HttpRetryThread(name: String): HandlerThread(name) {
        private var mHandler: Handler? = null
        /**
         * The Handler is made lazily on the thread's looper, and reading looper waits until the
         * thread has started, so start() must come first, as retryNetwork does.
         */
        override fun getThreadHandler(): Handler = mHandler?: Handler(looper).also { mHandler = it }
        var response: Response? = null
    }

    fun hasParam(key: HiveKeys) = x.hasParam(key)

    fun hasParam(name: String) = x.hasParam(name)

    fun isNull(key: HiveKeys) = x.isNull(key)

    fun isNull(name: String) = x.isNull(name)

    fun request(): T = innerRequest()

    fun request(callback: T.() -> Unit) {
        // The callback runs on this worker thread, not on the caller's thread, and the thread is
        // quit right after the callback returns.
        val thread = HandlerThread("ProtocolRequestThread_${hashCode()}").apply { isDaemon = true
            start()
        }
        Handler(thread.looper).post {
            callback(innerRequest())
            thread.quit()
        }
    }

    fun setHeader(key: HiveKeys, value: String) = apply { x.setHeader(key, value) }

    fun setHeader(name: String, value: String) = apply { x.setHeader(name, value) }

    fun setParam(key: HiveKeys, value: Any?) = apply { x.setParam(key, value) }

    fun setParam(name: String, value: Any?) = apply { x.setParam(name, value) }
    override fun toString() = x.toString()

    companion object {
        // Allows Protocol<SomeRequest>(); the request is built by reflection, so T needs a public
        // no-argument constructor.
        inline operator fun <reified T: ProtocolRequest> invoke() = Protocol {
            T::class.java.newInstance()
        }
    }
}
