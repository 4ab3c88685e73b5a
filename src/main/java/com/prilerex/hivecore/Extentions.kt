/*
 * Helpers for launching activities so that failures are logged and passed to an optional callback
 * instead of being thrown. Also here: rebuilding a map from Java-serialized bytes, reading JSON
 * values as nullable Kotlin types, comparing JSON trees by structure, and converting UUIDs to and
 * from 16 bytes. The two similar functions call each other recursively to walk nested objects and
 * arrays.
 */
package com.prilerex.hivecore

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.nio.ByteBuffer
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any Throwable from startActivity, such as no matching activity, is logged as a warning and given
 * to the callback. Nothing is rethrown, so the caller cannot tell a failure apart from success
 * without the callback.
 */
fun Context.startActivityCatching(intent: Intent, function: ((Throwable?) -> Unit)? = null) {
    kotlin.runCatching {
        startActivity(intent)
    }.onFailure {
        Logger.coreLog("startActivityCatching exception: $it", Logger.LogType.Warning)
        function?.invoke(it)
    }
}

fun Activity.startActivityForResultCatching(
    intent: Intent,
    requestCode: Int,
    function: ((Throwable?) -> Unit)? = null
) {
    kotlin.runCatching {
        startActivityForResult(intent, requestCode)
    }.onFailure {
        Logger.coreLog("startActivityForResultCatching exception: $it", Logger.LogType.Warning)
        function?.invoke(it)
    }
}

/**
 * A copy of the current configuration is passed in, so the returned context has its own
 * Configuration object and does not share the activity's.
 */
fun Activity.getResourceContext(): Context {
    val configuration = Configuration(resources.configuration)
    return createConfigurationContext(configuration)
}

@Suppress("UNCHECKED_CAST")
fun <K, V> ByteArray.toMutableMap(): Map<K, V>? = kotlin.runCatching {
    // Reads exactly one serialized object. The cast to Map<K, V> is unchecked, so wrong key or
    // value types only fail later where entries are used. A non-map object gives null, and so does
    // any read error, which is also logged.
    val objInputStream = ObjectInputStream(ByteArrayInputStream(this))
    objInputStream.use {
        val readObject = it.readObject()
        if (readObject is MutableMap<*, *>) {
            return@runCatching readObject as Map<K, V>
        } else {
            return@runCatching null
        }
    }
}.onFailure {
    Logger.coreLog("ByteArray.toMutableMap() exception\n${it.message}")
}.getOrNull()

fun JSONObject.optStringOrNull(name: String): String? {
    // A missing key and JSONObject.NULL both give null. Any other value is stringified, so a
    // stored number 5 returns "5".
    return if (opt(name) == null || opt(name) == JSONObject.NULL) {
        null
    } else {
        opt(name)?.toString()
    }
}

fun JSONObject.optBooleanOrNull(name: String): Boolean? {
    // Matches the string form case-insensitively, so true, "TRUE" and "false" all work. A missing
    // key or something like "yes" gives null.
    return when (opt(name)?.toString()?.lowercase()) {
        "true" -> true
        "false" -> false
        else -> null
    }
}

fun JSONObject.similar(other: Any?): Boolean {
    return try {
        if (other !is JSONObject) {
            return false
        }

        // Equal lengths plus every key of this object being present in other means both objects
        // have exactly the same key set.
        if (length() != other.length()) return false

        for (name in keys()) {
            if (!other.has(name)) {
                return false
            }
            val valueThis = get(name)
            val valueOther = other.get(name)
            if (valueThis is JSONObject) {
                if (!valueThis.similar(valueOther)) {
                    return false
                }
            } else if (valueThis is JSONArray) {
                if (!valueThis.similar(valueOther)) {
                    return false
                }
            } else if (valueThis is Number && valueOther is Number) {
                // Numbers are compared as doubles, so Int 1, Long 1 and Double 1.0 count as equal
                // even though equals would reject them.
                if (valueThis.toDouble() != valueOther.toDouble()) {
                    return false
                }
            } else if (valueThis != valueOther) {
                return false
            }
        }
        true
    } catch (exception: Throwable) {
        false
    }
}

fun JSONArray.similar(other: Any?): Boolean {
    return try {
        if (other !is JSONArray) {
            return false
        }
        val len = length()

        //json array wrong length
        if (len != other.length()) {
            return false
        }

        for (i in 0 until len) {
            val valueThis = get(i)
            val valueOther = other.get(i)
            // Elements equal by equals are accepted at once. Only differing elements go through
            // the recursive or numeric checks.
            if (valueThis != valueOther) {
                if (valueThis is JSONObject) {
                    if (!valueThis.similar(valueOther)) {
                        return false
                    }
                } else if (valueThis is JSONArray) {
                    if (!valueThis.similar(valueOther)) {
                        return false
                    }
                } else if (valueThis is Number && valueOther is Number) {
                    if (valueThis.toDouble() != valueOther.toDouble()) {
                        return false
                    }
                } else if (valueThis != valueOther) {
                    return false
                }
            }
        }
        true
    } catch (exception: Throwable) {
        false
    }
}

fun UUID.asBytes(): ByteArray {
    // Writes big-endian, which is ByteBuffer's default order: the most significant long fills
    // bytes 0–7 and the least significant fills bytes 8–15.
    val byteBuffer = ByteBuffer.wrap(ByteArray(16))
    byteBuffer.putLong(this.mostSignificantBits)
    byteBuffer.putLong(this.leastSignificantBits)
    return byteBuffer.array()
}

fun ByteArray.asUuid(): UUID {
    // Inverse of asBytes. Fewer than 16 bytes throws BufferUnderflowException, and any bytes after
    // the first 16 are ignored.
    val bb = ByteBuffer.wrap(this)
    val firstLong = bb.getLong()
    val secondLong = bb.getLong()
    return UUID(firstLong, secondLong)
}
