/*
 * Result pairs an outcome code with a text message. Success is any code whose value is zero or
 * above, so among the listed codes only Success qualifies.
 */
package com.prilerex.hivecore

data class Result(var code: Code = Code.Success) {

    constructor(code: Code, message: String?) : this(code) {
        // A null or blank message falls back to the code's name, so Result(Code.Timeout, " ") gets
        // the message "Timeout".
        this.message = if (message.isNullOrBlank()) code.name else message
    }

    /**
     * This is set once from the starting code. Reassigning code later leaves the message
     * unchanged.
     */
    var message: String = code.name

    val isSuccess: Boolean
        get() = code.value >= 0

    val isFailure: Boolean
        get() = !isSuccess

    override fun toString(): String {
        return "Result(code=$code, message=$message)"
    }

    enum class Code(val value: Int) {
        /**
         * Success code
         */
        Success(0),

        /**
         * Failed operation
         */
        Failed(-100),

        /**
         * Invalid parameters
         */
        InvalidParameters(-101),

        /**
         * Operation decryption failed
         */
        DecryptionFailed(-102),

        /**
         * Operation canceled
         */
        Canceled(-200),

        /**
         * Operation timed out
         */
        Timeout(-300),

        /**
         * Unknown error
         */
        Unknown(-9999)
    }
}
