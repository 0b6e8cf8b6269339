/*
 * Performs one blocking HTTP or HTTPS request described by a Request and returns a Response that
 * starts out as Failed and is filled in as the exchange goes on. sync opens and configures the
 * connection, sends headers and, for non-GET methods, the body, then reads the status, the headers
 * and the body, unpacking gzip or deflate. Each stage is logged under the request's hash code.
 * Exceptions are turned into result codes rather than thrown, and the connection is disconnected
 * in finally whenever it was opened.
 */
package com.prilerex.hivecore

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

object Network {
    /**
     * Accepts the peer only if the TLS session is still valid and the platform's default hostname
     * verifier accepts the host; requestHash only tags the log line.
     */
    private fun verifyHost(
        requestHash: Int,
        host: String,
        session: SSLSession
    ): Boolean {
        Logger.coreLog("Network [$requestHash] ($host) host verifier: ${session.isValid}")
        return session.isValid && HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)
    }

    fun sync(request: Request): Response {
        // Built as Failed first, so any path that never reaches the HTTP 200 check still reports
        // failure; the catch branches overwrite the code and the message.
        val response = Response(
            request = request,
            result = Result(
                code = Result.Code.Failed
            )
        )

        // Used only to group this call's log lines; two requests can share a hash, so it is not an
        // identifier.
        val requestHash = request.hashCode()
        val startNanoTime = System.nanoTime()
        Logger.coreLog("Network [$requestHash] Start network sync at [$startNanoTime] $request")
        var urlConn: HttpURLConnection? = null
        try {
            val url = URL(request.url)
            urlConn = (url.openConnection() as HttpURLConnection).apply {
                if (this is HttpsURLConnection) {
                    // Set per connection so each hostname check is logged under this request's
                    // hash.
                    hostnameVerifier = HostnameVerifier { host, session -> verifyHost(requestHash, host, session) }
                }

                requestMethod = request.method.value
                useCaches = false
                instanceFollowRedirects = true
                // Timeouts are given in seconds and turned into milliseconds, so 30 becomes 30000;
                // HttpURLConnection treats 0 as no timeout.
                readTimeout = request.readTimeoutSeconds * 1000
                connectTimeout = request.connectTimeoutSeconds * 1000

                // Caller headers go first; setRequestProperty replaces any earlier value for the
                // same key, while the addRequestProperty calls below add more values.
                request.header.forEach { (key, value) ->
                    setRequestProperty(key, value)
                }

                addRequestProperty("Content-Type", request.contentType.value)
                addRequestProperty("Connection", "close")
                addRequestProperty("HiveCore-Agent", "Hive_Core_v16.0.3")

                when (request.method) {
                    Request.MethodType.GET -> {
                        doOutput = false
                    }
                    else -> {
                        // This must run before outputStream is opened and sends Content-Length
                        // equal to the body size, which is 0 for an empty body.
                        setFixedLengthStreamingMode(request.body.size)

                        doOutput = true
                        // Opening outputStream already connects, so the body is written before
                        // connect() below, which then has no further effect.
                        outputStream.use { os ->
                            os.write(request.body)
                            os.flush()
                        }
                    }
                }
                connect()
            }

            response.httpStatusCode = urlConn.responseCode
            response.result.message = urlConn.responseMessage

            Logger.coreLog("Network [$requestHash] response [HttpStatusCode] : ${response.httpStatusCode} [Message] : ${response.result.message}")

            // Only exactly 200 counts as Success; a 201 or 204 leaves the code Failed, though
            // headers and body are still read.
            if (response.httpStatusCode == HttpURLConnection.HTTP_OK) {
                response.result.code = Result.Code.Success
            }

            val header = StringBuffer()
            // The status line appears under a null key; it is logged but kept out of
            // response.header, and only the first value of each header is stored.
            urlConn.headerFields.forEach { (key, values) ->
                key?.let { response.header[it] = values[0] }
                header.append("\n [$key] = [${values[0]}]")
            }
            Logger.coreLog("Network [$requestHash] response [Header Fields] : $header")

            Logger.coreLog("Network [$requestHash] response [Content Encoding Type] : ${urlConn.contentEncoding}")
            // inputStream throws for error statuses such as 404, and getOrElse then reads
            // errorStream, so error bodies are captured as well.
            val content = (runCatching {
                when {
                    "gzip".equals(urlConn.contentEncoding, ignoreCase = true) -> {
                        GZIPInputStream(urlConn.inputStream)
                    }
                    "deflate".equals(urlConn.contentEncoding, ignoreCase = true) -> {
                        // Inflater(false) expects zlib-wrapped data, not raw deflate.
                        InflaterInputStream(urlConn.inputStream, Inflater(false))
                    }
                    else -> {
                        urlConn.inputStream
                    }
                }
            }.getOrElse {
                Logger.coreLog("Network [$requestHash] response [ErrorStream] : $it")
                urlConn.errorStream
            }).buffered().use { bs ->
                bs.readBytes()
            }

            // The text form is built only for the log; response.content keeps the raw bytes either
            // way.
            var responseString = "No Content Type"
            urlConn.contentType?.run {
                responseString = if(contains("text/plain", true) ||
                                    contains("text/html", true) ||
                                    contains("json", true)) {
                    String(content)
                } else {
                    "Can't human-readable content type: ${urlConn.contentType}"
                }
            }

            Logger.coreLog("Network [$requestHash] response [Content] : \n$responseString")

            response.content = content

            val endNanoTime = System.nanoTime()
            // Integer division turns nanoseconds into milliseconds, so 1,250,000 ns gives 1 ms.
            val prevLatency = (endNanoTime-startNanoTime)/1000000
            response.prevLatency = prevLatency
            Logger.coreLog("Network [$requestHash] network sync ended at $endNanoTime. It took $prevLatency milliseconds.")
        } catch (e: IllegalArgumentException) {
            val error = "Network [$requestHash] IllegalArgumentException(${request.url}) : $e"
            Logger.coreLog(error, Logger.LogType.Error)
            response.result.code = Result.Code.InvalidParameters
            response.result.message = error
        } catch (e: MalformedURLException) {
            val error = "Network [$requestHash] Invalid Url(${request.url}) : $e"
            Logger.coreLog(error, Logger.LogType.Error)
            response.result.code = Result.Code.InvalidParameters
            response.result.message = error
        } catch (e: SocketTimeoutException) {
            val error = "Network [$requestHash] SocketTimeoutException(${request.url}) : $e"
            Logger.coreLog(error, Logger.LogType.Error)
            response.result.code = Result.Code.Timeout
            response.result.message = error
        } catch (e: Exception) {
            val error = "Network [$requestHash] Exception(${request.url}) : $e"
            Logger.coreLog(error, Logger.LogType.Error)
            response.result.code = Result.Code.Unknown
            response.result.message += "\n $error"
        } catch (e: Throwable) {
            val error = "Network [$requestHash] Throwable(${request.url}) : $e"
            Logger.coreLog(error, Logger.LogType.Error)
            response.result.code = Result.Code.Unknown
            response.result.message += "\n $error"
        } finally {
            // Errors from disconnect are swallowed so they cannot replace the result already
            // built.
            try {
                urlConn?.disconnect()
            } catch (e: Exception) {}
        }

        return response
    }
}
