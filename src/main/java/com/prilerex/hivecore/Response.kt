/*
 * Carries the outcome of a Request: HTTP status, headers, raw content, latencies and a Result.
 * Success comes from result, not from httpStatusCode. The first assignment to logContent writes
 * the whole response to the protocol log once.
 */
package com.prilerex.hivecore

import java.util.LinkedHashMap
import org.json.JSONObject

open class Response (
    var httpStatusCode: Int = 0,
    var header: MutableMap<String, String> = LinkedHashMap(),
    var content: ByteArray? = null,
    var request : Request,
    var result : Result
) {
    /**
     * Each latency stays -1 until code that measures it assigns a value.
     */
    var connectLatency: Long = -1
    var transportLatency: Long = -1
    var responseLatency: Long = -1
    var networkType : String = "unknown"

    private var isPrintedLogContent = false
    var logContent : String? = null
        get() {
            // With no non-blank value set, it pretty-prints content as JSON or falls back to raw
            // UTF-8, and yields null when content is null.
            return if (field.isNullOrBlank()) {
                content?.run {
                    try {
                        JSONObject(this.toString(Charsets.UTF_8)).toString(4)
                    } catch (ignore: Exception) {
                        this.toString(Charsets.UTF_8)
                    }
                }
            } else field
        }
        set(value) {
            field = value

            // Only the first assignment logs; toString reads logContent back through the getter,
            // so the log shows the value just set.
            if (!isPrintedLogContent) {
                Logger.protocolLog(this.toString())
                isPrintedLogContent = true
            }
        }

    /**
     * Passes the same header map, content array, request and result references; latencies and
     * networkType return to their defaults.
     */
    constructor(response:Response) : this(
        response.httpStatusCode, response.header, response.content,
        response.request, response.result
    )

    open fun isSuccess() = result.isSuccess()
    open fun isFailure() = !isSuccess()


    override fun toString(): String {
        return """

  [Response] : 
url = ${request.url}
result = $result
httpStatusCode = $httpStatusCode
header = $header
human readable content = 
$logContent
"""
    }
}
