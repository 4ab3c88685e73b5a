/*
 * Tests the extension helpers. Activity-launch wrappers pass failures to a callback, and the JSON
 * optional getters return null. A deep similar() compares JSON, and conversions link UUIDs, bytes
 * and serialized maps. Scheme splits a URL into parts.
 */
package com.prilerex.hivecore

import android.app.Activity
import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    /**
     * Java-serializes a value into bytes, giving toMutableMap real serialized input.
     */
    private fun serialize(value: Any) =
        ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(value) } }.toByteArray()

    @Test
    fun failingLaunchesGoToTheCallback() {
        val application = RuntimeEnvironment.getApplication()
        // With activity checking on, Robolectric throws for an intent no activity handles, so the
        // failing launch reaches the callback.
        shadowOf(application).checkActivities(true)
        var failure: Throwable? = null
        application.startActivityCatching(Intent("no.such.ACTION")) { failure = it }
        assertNotNull(failure)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        failure = null
        activity.startActivityForResultCatching(Intent("no.such.ACTION"), 7) { failure = it }
        assertNotNull(failure)
        // getResourceContext keeps the activity's own configuration.
        assertEquals(activity.resources.configuration, activity.getResourceContext().resources.configuration)
    }

    @Test
    fun jsonHelpers() {
        val json = JSONObject("""{"s":"x","n":5,"nul":null,"b":"TRUE","f":false,"o":"maybe"}""")
        // A number comes back as its text, and JSON null or a missing key gives null.
        assertEquals("x", json.optStringOrNull("s"))
        assertEquals("5", json.optStringOrNull("n"))
        assertNull(json.optStringOrNull("nul"))
        assertNull(json.optStringOrNull("none"))
        // The string "TRUE" parses regardless of case, a real false is kept, and other text or a
        // missing key gives null.
        assertEquals(true, json.optBooleanOrNull("b"))
        assertEquals(false, json.optBooleanOrNull("f"))
        assertNull(json.optBooleanOrNull("o"))
        assertNull(json.optBooleanOrNull("none"))

        val a = JSONObject("""{"n":1,"list":[1,{"k":"v"},[2]],"o":{"x":true}}""")
        // similar compares numbers by value, so 1 equals 1.0, and it ignores key order and
        // recurses into nested arrays and objects.
        assertTrue(a.similar(JSONObject("""{"o":{"x":true},"list":[1.0,{"k":"v"},[2.0]],"n":1.0}""")))
        // Any change is enough to make similar false: a nested value, an array length or a key
        // name. A non-JSON argument also gives false.
        assertFalse(a.similar(JSONObject("""{"n":1,"list":[1,{"k":"w"},[2]],"o":{"x":true}}""")))
        assertFalse(a.similar(JSONObject("""{"n":1,"list":[1,{"k":"v"}],"o":{"x":true}}""")))
        assertFalse(a.similar(JSONObject("""{"n":1,"list":[1,{"k":"v"},[2]],"p":{"x":true}}""")))
        assertFalse(a.similar("not json"))
        assertFalse(JSONArray("[1]").similar(JSONArray("[2]")))
    }

    @Test
    fun bytesConvertBothWays() {
        val uuid = UUID.fromString("00112233-4455-6677-8899-aabbccddeeff")
        val bytes = uuid.asBytes()
        // asBytes uses the UUID's big-endian layout, so byte i is i × 0x11, from 00 to ff.
        assertArrayEquals(ByteArray(16) { (it * 0x11).toByte() }, bytes)
        assertEquals(uuid, bytes.asUuid())

        assertEquals(mapOf("a" to "1"), serialize(linkedMapOf("a" to "1")).toMutableMap<String, String>())
        // A serialized non-map and bytes that are not serialized data both give null instead of
        // throwing.
        assertNull(serialize("not a map").toMutableMap<String, String>())
        assertNull(byteArrayOf(1, 2, 3).toMutableMap<String, String>())
    }

    @Test
    fun schemeSplitsUrls() {
        // For the repeated key "a", the first value "1" wins, and "%20" is decoded to a space.
        val scheme = Scheme("hive://host.example/path/x?a=1&b=two%20words&a=2")
        assertEquals("hive", scheme.scheme)
        assertEquals("host.example", scheme.host)
        assertEquals("/path/x", scheme.path)
        assertEquals(mapOf("a" to "1", "b" to "two words"), scheme.parameter)

        // An opaque URI has no query to parse, so parameter stays empty, and url keeps the
        // original text.
        val opaque = Scheme(Uri.parse("mailto:x"))
        assertEquals("mailto", opaque.scheme)
        assertTrue(opaque.parameter.isEmpty())
        assertEquals("mailto:x", opaque.url)
    }
}
