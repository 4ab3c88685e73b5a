/*
 * Describes one HTTP call as a mutable data class that callers fill in and then hand to code that
 * sends it and pairs it with a Response. Query parameters are appended to url in place, and
 * logBody and toString give a readable dump for logs.
 */
package com.prilerex.hivecore

import java.net.URLEncoder
import java.util.LinkedHashMap
import org.json.JSONObject

data class Request(
    var url: String,
    var method: MethodType = MethodType.POST,
    var header: Map<String, String> = LinkedHashMap(),
    var contentType: ContentType = ContentType.TEXT_HTML,
    var body: ByteArray = ByteArray(0),
    var readTimeoutSeconds: Int = Configuration.readTimeoutSeconds,
    var connectTimeoutSeconds: Int = Configuration.connectTimeoutSeconds,
) {
    var logBody : String? = null
        get() {
            // The getter only derives text when nothing non-blank was assigned: it tries to
            // pretty-print body as JSON with a 4-space indent and falls back to the raw UTF-8 text
            // if parsing throws.
            return if (field.isNullOrBlank()) {
                try {
                    JSONObject(body.toString(Charsets.UTF_8)).toString(4)
                } catch (ignore : Exception) {
                    body.toString(Charsets.UTF_8)
                }
            }
            else field
        }

    var sendObserver: Boolean = false
    /**
     * This flag is private, so a url that already holds a query before the first addUrlParam call
     * still gets a second '?'.
     */
    private var isUrlParamFirst : Boolean = true

    constructor(url:String, method: MethodType) : this(url = url, method = method, body = ByteArray(0))
    constructor(url:String, body: ByteArray) : this(url = url, method = MethodType.POST, body = body)
    constructor() : this(url = "")

    fun addUrlParam(key:String, value:String) {
        val encodedKey = URLEncoder.encode(key, Charsets.UTF_8.name())
        val encodedValue = URLEncoder.encode(value, Charsets.UTF_8.name())

        if (isUrlParamFirst) {
            isUrlParamFirst = false
            this.url += "?$encodedKey=$encodedValue"
        } else this.url += "&$encodedKey=$encodedValue"
    }

    override fun toString(): String {
        return """

  [Request] : 
url = $url
method = $method
readTimeoutSeconds = $readTimeoutSeconds
connectTimeoutSeconds = $connectTimeoutSeconds
header = $header
contentType = ${contentType.value}
human readable body = 
$logBody
"""
    }

    enum class MethodType(val value: String) {
        POST("POST"),
        GET("GET"),
        DELETE("DELETE"),
        PUT("PUT")
    }

    enum class ContentType(val value: String) {
        TEXT_HTML("text/html"),
        TEXT_PLAIN("text/plain"),
        URL_ENCODING("application/x-www-form-urlencoded"),
        JSON("application/json"),
        GZIP("gzip"),
        OCTET_STREAM("application/octet-stream"),
        ALL("*/*"),
        NONE("none")
    }
}
