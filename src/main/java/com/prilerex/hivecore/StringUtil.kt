/*
 * Groups encoding helpers for Base64, hex, UTF-8 URL encoding and blank checks. Most of them catch
 * exceptions, log a warning and return null, so callers must handle null.
 */
package com.prilerex.hivecore

import android.util.Base64
import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.text.Charsets

object StringUtil {
    /**
     * Base64.DEFAULT is 0, so this default acts as NO_WRAP alone, giving output without line
     * breaks.
     */
    fun ByteArray.toBase64Encode(base64Flag: Int = (Base64.DEFAULT)
            or (Base64.NO_WRAP)): ByteArray? = try {
        Base64.encode(this, base64Flag)
    } catch (e: Exception) {
        Logger.coreLog("[StringUtil] toBase64Encode() e: ${e.message}", Logger.LogType.Warning)
        null
    }

    fun ByteArray.toBase64Decode(base64Flag: Int = (Base64.DEFAULT)
            or (Base64.NO_WRAP)): ByteArray? = try {
        Base64.decode(this, base64Flag)
    } catch (e: Exception) {
        Logger.coreLog("[StringUtil] toBase64Decode() e: ${e.message}", Logger.LogType.Warning)
        null
    }

    fun ByteArray.toHexString(): String? {
        // Masking with 0xff maps negative bytes into 0..255, so byte -1 becomes "ff".
        return this.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun String.toHexByteArray(): ByteArray? = try {
        // Odd-length input leaves a one-character last chunk, so "abc" gives 0xab and 0x0c. Values
        // above 127 wrap, so "ff" becomes -1, and non-hex characters yield null.
        this.chunked(2)
            .map { it.uppercase().toInt(16).toByte() }
            .toByteArray()
    } catch (e: Exception) {
        Logger.coreLog("[StringUtil] toHexByteArray() e: ${e.message}", Logger.LogType.Warning)
        null
    }

    fun urlEncode(value: String?): String? = try {
        URLEncoder.encode(value, Charsets.UTF_8.name())
    } catch (e: Exception) {
        Logger.coreLog("[StringUtil] urlEncode() e: ${e.message}", Logger.LogType.Warning)
        null
    }

    fun urlDecode(value: String?): String? = try {
        URLDecoder.decode(value, Charsets.UTF_8.name())
    } catch (e: Exception) {
        Logger.coreLog("[StringUtil] urlDecode() e: ${e.message}", Logger.LogType.Warning)
        null
    }

    /**
     * Null, empty and whitespace-only strings all count as empty.
     */
    fun isEmptyString(value: String?): Boolean = value?.isBlank() ?: true
}
