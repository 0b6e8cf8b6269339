/*
 * Describes one HTTP request as mutable fields: URL, method, headers, content type, raw body bytes
 * and timeouts that default to Configuration. addUrlParam grows the URL's query string in place,
 * and logBody together with toString give a log-friendly dump.
 */
package com.prilerex.hivecore

import org.json.JSONObject
import java.net.URLEncoder

data class Request(
  var url: String = "",
  var method: MethodType = MethodType.POST,
  var header: MutableMap<String, String> = mutableMapOf(),
  var contentType: ContentType = ContentType.TEXT_HTML,
  var body: ByteArray = ByteArray(0),
  var readTimeoutSeconds: Int = Configuration.readTimeoutSeconds,
  var connectTimeoutSeconds: Int = Configuration.connectTimeoutSeconds,
) {
  // 사람이 읽을 수 있는 body 를 별도로 보관해야 하는 경우 해당 데이터를 저장한다.
  var logBody: String? = null
    get() =
      if (field.isNullOrBlank()) {
        // With no explicit logBody, the body is pretty-printed as a JSON object with a 4-space
        // indent; anything else, including a JSON array, falls back to raw UTF-8 text.
        body.let {
          runCatching { JSONObject(it.toString(Charsets.UTF_8)).toString(4) }.getOrElse { _ ->
            body.toString(Charsets.UTF_8)
          }
        }
      } else {
        field
      }

  private var isUrlParamFirst = true

  /**
   * Both secondary constructors keep the default content type and headers; the body form fixes the
   * method to POST.
   */
  constructor(url: String, method: MethodType) : this(url = url, method = method, body = ByteArray(0))

  constructor(url: String, body: ByteArray) : this(url = url, method = MethodType.POST, body = body)

  /**
   * Appends '?' if the URL has no query yet and '&' otherwise; for example, ("a b", "1") on "x" gives
   * "x?a+b=1".
   */
  fun addUrlParam(key: String, value: String) {
    // Both key and value are form-encoded, so a '&' or '=' inside them becomes %26 or %3D and
    // cannot split the pair.
    val encodeKey = URLEncoder.encode(key, Charsets.UTF_8.name())
    val encodeValue = URLEncoder.encode(value, Charsets.UTF_8.name())
    val firstChar =
      if (isUrlParamFirst && !url.contains('?')) {
        isUrlParamFirst = false
        '?'
      } else {
        '&'
      }
    url += "$firstChar$encodeKey=$encodeValue"
  }

  enum class MethodType(val value: String) {
    POST("POST"),
    GET("GET"),
    DELETE("DELETE"),
    PUT("PUT"),
  }

  enum class ContentType(val value: String) {
    TEXT_HTML("text/html"),
    TEXT_PLAIN("text/plain"),
    URL_ENCODING("application/x-www-form-urlencoded"),
    JSON("application/json"),
    GZIP("gzip"),
    OCTET_STREAM("application/octet-stream"),
    ALL("*/*"),
    NONE("none"),
  }

  override fun toString(): String {
    return "\n\n  [Request] : \n" +
      "url = $url\n" +
      "method = $method\n" +
      "readTimeoutSeconds = $readTimeoutSeconds\n" +
      "connectTimeoutSeconds = $connectTimeoutSeconds\n" +
      "header = $header\n" +
      "contentType = ${contentType.value}\n" +
      "human readable body = \n$logBody\n"
  }
}
