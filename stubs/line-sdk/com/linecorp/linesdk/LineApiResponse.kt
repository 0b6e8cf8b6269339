// Stand-in for the LINE SDK LineApiResponse.
package com.linecorp.linesdk

/**
 * Carries no error data, unlike the SDK's LineApiResponse, which has getErrorData.
 */
class LineApiResponse<R> private constructor(val responseCode: LineApiResponseCode, private val data: R?) {
    val isSuccess: Boolean
        get() = responseCode == LineApiResponseCode.SUCCESS

    /** The data of a successful response. */
    val responseData: R
        get() = data ?: throw NoSuchElementException("response has no data: $responseCode")

    companion object {
        fun <R> success(data: R): LineApiResponse<R> = LineApiResponse(LineApiResponseCode.SUCCESS, data)

        fun <R> error(code: LineApiResponseCode): LineApiResponse<R> = LineApiResponse(code, null)
    }
}
