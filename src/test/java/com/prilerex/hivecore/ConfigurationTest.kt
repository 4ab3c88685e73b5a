/*
 * Tests how Configuration maps and stores values and how the JSONObject put helpers behave. Each
 * test first runs HiveCoreInitializer.create. savedConfig() then rereads the config file from
 * disk, so the checks cover what was written and not only memory. The tests cover game-language
 * mapping, the analytics id derived from a saved UUID, saved keys that null removes, set-once
 * fields, and the rules that decide when putCI and put overwrite a key.
 */
package com.prilerex.hivecore

import android.util.Base64
import com.prilerex.hivecore.HiveKeys.KEY_age_gate_u13
import com.prilerex.hivecore.HiveKeys.KEY_language
import com.prilerex.hivecore.HiveKeys.KEY_server_id
import com.prilerex.hivecore.HiveKeys.KEY_track
import com.prilerex.hivecore.configuration.HiveInterfaceType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID
import kotlin.math.abs

/**
 * Configuration lives for the whole process, so only setOnceValues() sets its set-once fields.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {
    @Before
    fun start() {
        // create hands the Robolectric application to the library, which Configuration and
        // PropertyManager need before any call below.
        HiveCoreInitializer().create(RuntimeEnvironment.getApplication())
        // Platform keeps the first language and country it reads: read them before a test changes the locale.
        Configuration.gameLanguage + Platform.country
    }

    /** The config file as a new launch would read it. */
    private fun savedConfig(): Property {
        // Reflection on Property's private "file" field finds the path PropertyManager uses; if
        // that field is renamed, getDeclaredField throws NoSuchFieldException.
        val field = Property::class.java.getDeclaredField("file").apply { isAccessible = true }
        val file = field.get(PropertyManager.getInstance("hivecoreconfig.dat")) as File
        // A new Property built from the same name and directory loads its contents from the file,
        // so a value shows up here only if the setter already wrote it.
        return Property(file.name, file.parent)
    }

    @Test
    fun gameLanguageIsMappedSavedAndApplied() {
        // With a zh-TW default locale, the bare "zh" becomes "zh-hant". It is saved under
        // coreconfig.hive_language and also sets the system locale.
        Locale.setDefault(Locale("zh", "TW"))
        Configuration.gameLanguage = "zh"
        assertEquals("zh-hant", Configuration.gameLanguage)
        assertEquals("zh-hant", savedConfig()["coreconfig.hive_language"])
        assertEquals(Locale.TRADITIONAL_CHINESE, HiveContext.getSystemLocale())
    }

    @Test
    fun languageTableRules() {
        // A Hans script decides over the TW region, so this locale turns "zh" into "zh-hans".
        Locale.setDefault(Locale.Builder().setLanguage("zh").setScript("Hans").setRegion("TW").build())
        Configuration.gameLanguage = "zh"
        assertEquals("zh-hans", Configuration.gameLanguage)

        // Under en-US, a bare "zh" still maps to "zh-hant", an unknown code falls back to "en", a
        // known code passes unchanged, and a blank string falls back to Platform.language.
        Locale.setDefault(Locale.US)
        Configuration.gameLanguage = "zh"
        assertEquals("zh-hant", Configuration.gameLanguage)
        Configuration.gameLanguage = "xx"
        assertEquals("en", Configuration.gameLanguage)
        Configuration.gameLanguage = "ja"
        assertEquals("ja", Configuration.gameLanguage)
        Configuration.gameLanguage = " "
        assertEquals(Platform.language, Configuration.gameLanguage)
    }

    @Test
    fun analyticsIdIsKeptInTheConfigFile() {
        val id = Configuration.analyticsId
        // 16 bytes in padded Base64 take 24 characters, because ceil(16 / 3) = 6 groups of 4.
        assertEquals(24, id.length)
        val saved = UUID.fromString(savedConfig()["coreconfig.hive_analytics_id"])
        // Writing the low long and then the high long, each little-endian, gives the UUID's usual
        // big-endian 16 bytes in fully reversed order.
        val bytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(saved.leastSignificantBits).putLong(saved.mostSignificantBits).array()
        assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), id)
    }

    @Test
    fun savedValuesAreWrittenAndNullRemovesThem() {
        // Each setter writes the config file at once; the checks below reread it.
        Configuration.mirrorUrl = "https://mirror.example"
        Configuration.whiteListDomains = "a.example,b.example"
        Configuration.ageGateU13 = true
        savedConfig().let {
            assertEquals("https://mirror.example", it["coreconfig.mirror_url"])
            assertEquals("a.example,b.example", it["coreconfig.whitelist_domain"])
            assertEquals("true", it["coreconfig.hive_age_gate_u13"])
        }
        // putCI adds age_gate_u13 as a boolean only while the flag is true.
        assertEquals(true, JSONObject().putCI().get(KEY_age_gate_u13.value))

        // Null removes the two string keys from the file. False is stored as the text "false"
        // rather than removed.
        Configuration.mirrorUrl = null
        Configuration.whiteListDomains = null
        Configuration.ageGateU13 = false
        savedConfig().let {
            assertNull(it["coreconfig.mirror_url"])
            assertNull(it["coreconfig.whitelist_domain"])
            assertEquals("false", it["coreconfig.hive_age_gate_u13"])
        }
        assertFalse(JSONObject().putCI().has(KEY_age_gate_u13.value))
    }

    @Test
    fun setOnceValues() {
        // hiveCountry starts as "UNKNOWN". Setting "UNKNOWN" does not count as a value, so "KR" is
        // the first to stick and "JP" is ignored.
        assertEquals("UNKNOWN", Configuration.hiveCountry)
        Configuration.hiveCountry = "UNKNOWN"
        Configuration.hiveCountry = "KR"
        Configuration.hiveCountry = "JP"
        assertEquals("KR", Configuration.hiveCountry)

        // An empty JSONObject does not fix the timezone. The first one with an id does, so the
        // later "UTC" is dropped.
        Configuration.timezone = JSONObject()
        Configuration.timezone = JSONObject().put("id", "Asia/Seoul")
        Configuration.timezone = JSONObject().put("id", "UTC")
        assertEquals("Asia/Seoul", Configuration.timezone.getString("id"))

        assertEquals("4.22.0.3", Configuration.getInterfaceVersion())
        assertTrue(Configuration.isExitEventEnabled)
        Configuration.hiveInterfaceType = null
        Configuration.hiveInterfaceType = HiveInterfaceType.C2S
        Configuration.hiveInterfaceType = HiveInterfaceType.V1
        assertEquals("C2S.22.0.3", Configuration.getInterfaceVersion())
        assertFalse(Configuration.isExitEventEnabled)

        // sessionId is in epoch seconds, within an hour of now, and keeps the same value across
        // reads.
        assertTrue(abs(System.currentTimeMillis() / 1000 - Configuration.sessionId) < 3600)
        assertEquals(Configuration.sessionId, Configuration.sessionId)
    }

    @Test
    fun putCIFillsOnlyMissingOrNullKeys() {
        // server_id already holds "s1" and is kept. track was put without a value, so it holds
        // JSON null, and putCI replaces it with trackVersion.
        val json = JSONObject().put(KEY_server_id, "s1").put(KEY_track).putCI()
        assertEquals("s1", json.getString("server_id"))
        assertEquals(Configuration.trackVersion, json.getString("track"))
        assertEquals(Configuration.getInterfaceVersion(), json.getString("interface_version"))
        assertEquals(Configuration.gameLanguage, json.getString("game_language"))
        assertEquals(Platform.language, json.getString("language"))
        assertEquals(Platform.country, json.getString("device_country"))
        assertEquals(Configuration.analyticsId, json.getString("analytics_id"))
        assertEquals(Configuration.hiveCountry, json.getString("hive_country"))
        assertEquals("Y", json.getString("is_url_encode"))
    }

    @Test
    fun putRules() {
        // A null for language leaves the earlier "ko" in place. The same null for track overwrites
        // "x" with JSON null, so the null rule differs by key.
        val json = JSONObject().put(KEY_language, "ko").put(KEY_language, null)
        assertEquals("ko", json.getString("language"))
        json.put(KEY_track, "x").put(KEY_track, null)
        assertTrue(json.has("track") && json.isNull("track"))
        // put with a key and no value stores JSON null.
        json.put(KEY_server_id)
        assertTrue(json.has("server_id") && json.isNull("server_id"))
        // putCheck stores NaN as JSON null, which JSONObject.put would reject with an exception.
        json.putCheck("nan", Double.NaN)
        assertTrue(json.has("nan") && json.isNull("nan"))
        // checkJsonNull returns the JSONObject.NULL singleton itself, not a copy.
        assertSame(JSONObject.NULL, checkJsonNull(null))
    }
}
