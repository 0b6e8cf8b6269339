/*
 * Holds the outcome of one Request: status code, headers, raw content and the Result whose
 * isSuccess decides isSuccess and isFailure, both open for subclasses.
 */
package com.prilerex.hivecore

import org.json.JSONObject

open class Response(
  var httpStatusCode: Int = 0,
  var header: MutableMap<String, String> = mutableMapOf(),
  var content: ByteArray? = null,
  var request: Request,
  var result: Result,
) {
  /**
   * Copies field references, so the copy shares the header map and content array with the
   * original.
   */
  constructor(response: Response) : this(
    response.httpStatusCode,
    response.header,
    response.content,
    response.request,
    response.result,
  )

  open fun isFailure() = !isSuccess()

  open fun isSuccess(): Boolean {
    return result.isSuccess
  }

  private var isPrintedLogContent = false

  // log 에 찍히는 사람이 읽을 수 있는 content result 를 별도로 보관해야 하는 경우 해당 데이터를 저장한다.
  var logContent: String? = null
    get() {
      return if (field.isNullOrBlank()) {
        content?.let { bytes ->
          runCatching { JSONObject(bytes.toString(Charsets.UTF_8)).toString(4) }.getOrElse {
            bytes.toString(Charsets.UTF_8)
          }
        }
      } else {
        field
      }
    }
    set(value) {
      // The field is set before logging, so the single toString log, made on the first assignment
      // only, shows the new value or its JSON fallback.
      field = value
      if (!isPrintedLogContent) {
        Logger.protocolLog(this.toString())
        isPrintedLogContent = true
      }
    }

  var prevLatency: Long = 0

  override fun toString(): String {
    return "\n\n  [Response] : \n" +
      "url = ${request.url}\n" +
      "result = $result\n" +
      "httpStatusCode = $httpStatusCode\n" +
      "header = $header\n" +
      "human readable content = \n$logContent\n"
  }
}
