package com.galvivo.iapv4

import com.galvivo.ResultAPI

/**
 *  Hive SDK 에서 IAP 처리중 발생하는 기타 Exception 을 담아주는 객체.
 *  <ul>
 *  <li>{@link #getIapResult()} 메소드를 통해 오류 상태에 대한 정보를 확인할수 있다.</li>
 *  </ul>
 */
class IAPException : Exception {

    /**
     * API 실행결과. 오류와 관련된 정보가 포함된다.
     * @return API 실행결과에 대한 {@link ResultAPI} 객체.
     */
    var iapResult: ResultAPI
        internal set

    /***********************************************************************************************
     * Constructor(s)
     */
    @JvmOverloads
    internal constructor(result: ResultAPI, e: Exception? = null) : super(result.message, e) {
        // The exception's own message is result.message, passed to the superclass.
        this.iapResult = result
    }

    internal constructor(resultCode: Int, code: ResultAPI.Code, resultMsg: String)
            : this(ResultAPI(resultCode, code, resultMsg))

    internal constructor(resultCode: Int, code: ResultAPI.Code, resultMsg: String, e: Exception)
            : this(ResultAPI(resultCode, code, resultMsg), e)

    /**
     * The result message comes from e.toString(), so it includes the exception's class name as
     * well as its message.
     */
    internal constructor(resultCode: Int, code: ResultAPI.Code, e: Exception)
            : this(ResultAPI(resultCode, code, e.toString()), e)
}
