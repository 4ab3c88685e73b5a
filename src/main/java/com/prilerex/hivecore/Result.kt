/*
 * Pairs a status code with a message that defaults to the code's name.
 */
package com.prilerex.hivecore

data class Result(var code : Code = Code.Success) {
    var message = code.name

    constructor(code:Code, message: String?) : this(code) {
        this.message = if (message.isNullOrBlank()) code.name
                       else message
    }

    /**
     * Success is the only non-negative code, so every other code counts as failure.
     */
    fun isSuccess() = code.value >= 0
    fun isFailure() = !isSuccess()

    override fun toString(): String {
        return "Result(code=$code, message=$message)"
    }

    enum class Code(val value: Int) {
        Success(0),
        Failed(-100),
        InvalidParameters(-101),
        DecryptionFailed(-102),
        Canceled(-200),
        Timeout(-300),
        Unknown(-9999)
    }
}
