/*
 * Holds process-wide SDK settings in one singleton, mostly as plain mutable fields that callers
 * set during setup. Language, analytics id, age gate, mirror URL and whitelist domains are also
 * kept in the property file named by CORE_CONFIG: they are read when the object initializes, and
 * some setters write them back. The language value always goes through processLanguage, which maps
 * the requested or platform language onto the table's codes, saves the result and pushes it to
 * HiveContext. Several setters accept only the first meaningful value (interface type, country,
 * timezone), so the order of calls during setup decides which value stays.
 */
package com.prilerex.hivecore

import android.util.Base64
import com.prilerex.hivecore.configuration.HiveInterfaceType
import com.prilerex.hivecore.configuration.HiveLanguage
import com.prilerex.hivecore.configuration.HiveOrientation
import com.prilerex.hivecore.configuration.HiveTheme
import com.prilerex.hivecore.configuration.HiveZoneType
import org.json.JSONException
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID

object Configuration {
    /**
     * Every persisted key below goes through PropertyManager with this same file name, so each
     * write() stores the shared set of values.
     */
    private const val CORE_CONFIG = "hivecoreconfig.dat"
    private const val MIRROR_URL = "coreconfig.mirror_url"
    private const val WHITELIST_DOMAIN = "coreconfig.whitelist_domain"
    private const val HIVE_LANGUAGE = "coreconfig.hive_language"
    private const val HIVE_ANALYTICS_ID = "coreconfig.hive_analytics_id"
    private const val HIVE_AGE_GATE_U13 = "coreconfig.hive_age_gate_u13"
    /**
     * This is a non-const val, so it must stay declared before gameLanguage: the gameLanguage
     * initializer can call processLanguage during object initialization, and that reads this
     * value.
     */
    private val HIVE_LANGUAGE_DEFAULT: HiveLanguage = HiveLanguage.LanguageEN
    private const val HIVE_COUNTRY_DEFAULT = "UNKNOWN"

    var gameId: String = ""
    var hiveCertificationKey: String = ""
    var zone: HiveZoneType = HiveZoneType.REAL
    var readTimeoutSeconds: Int = 8
    var connectTimeoutSeconds: Int = 8
    var retryNetwork: Boolean = true
    var company: String = ""
    var companyIndex: Int = -1
    var appindex: Int = -1
    /**
     * Evaluated once when the object initializes; a null identifier becomes an empty string.
     */
    var appId = Product.appIdentifier ?: ""
    var channel = "C2S"
    var market = ""
    var serverId = ""
    var sdkVersion = ""

    var trackVersion = BuildConfig.SDK_VERSION_TRACK

    // 한 번만 설정할 수 있으며, 설정되지 않았으면 V4를 반환함
    var hiveInterfaceType: HiveInterfaceType? = null
        get() {
            if (field == null) {
                return HiveInterfaceType.V4
            }
            return field
        }
        set(value) {
            if (field == null) {
                field = value
            }
        }

    var sdkBuildTime = BuildConfig.SDK_BUILD_TIME
    var googleServerClientId = ""
    var googlePlayGamesServerClientId = ""
    var wechatSecret = ""
    var wechatPaymentKey = ""
    var adjustKey = ""
    var adjustSecretId = ""
    var adjustInfo1 = ""
    var adjustInfo2 = ""
    var adjustInfo3 = ""
    var adjustInfo4 = ""
    var singularKey = ""
    var appsflyerKey = ""
    var metaData: JSONObject? = null

    /**
     * Reflection lookup done once on first access; it is true only when that class can be loaded
     * in this process.
     */
    val isRunningInFacebookCloud: Boolean by lazy {
        runCatching {
            Class.forName("com.hive.FacebookCloud")
        }.isSuccess
    }

    fun getInterfaceVersion(): String {
        return when (hiveInterfaceType) {
            HiveInterfaceType.C2S -> BuildConfig.SDK_C2S_VERSION_NAME
            HiveInterfaceType.V1 -> BuildConfig.SDK_V1_VERSION_NAME
            // The null branch is only there to make the when exhaustive over the nullable type,
            // since the getter already maps null to V4.
            HiveInterfaceType.V4, null -> BuildConfig.SDK_VERSION_NAME
        }
    }

    val isExitEventEnabled: Boolean get() = hiveInterfaceType == HiveInterfaceType.V4

    var hiveCommunityUrl: String = ""

    var useHercules: Boolean = true

    /**
     * Resolution order: the language plus the device script ("zh-hant"), then the language plus
     * the device country ("zh_TW"), then the bare language, and finally the default. The script
     * and country always come from the device default Locale, not from the requested language. For
     * example, "zh" on a device in TW with no matching script resolves through "zh_TW" to
     * "zh-hant".
     */
    private fun processLanguage(aLanguage: String?): String {
        // 입력된 언어가 없으면 플랫폼 언어를 사용함
        var language = aLanguage
        if (language == null || language.isBlank()) {
            language = Platform.language ?: HIVE_LANGUAGE_DEFAULT.value
        }

        // 안드로이드 설정언어를 하이브가 사용할 만한것으로 Mapping 작업. 예를들어 zh_TW 로 들어온경우 zh-hant로 mapping
        val jsonDataStandardLanguageTable: JSONObject = try {
            JSONObject(
                "{" +
                        "\"ko\":\"ko\"," +
                        "\"en\":\"en\"," +
                        "\"ja\":\"ja\"," +
                        "\"zh-hans\":\"zh-hans\"," +
                        "\"zh-hant\":\"zh-hant\"," +
                        "\"ru\":\"ru\"," +
                        "\"de\":\"de\"," +
                        "\"fr\":\"fr\"," +
                        "\"es\":\"es\"," +
                        "\"id\":\"id\"," +
                        "\"th\":\"th\"," +
                        "\"tr\":\"tr\"," +
                        "\"vi\":\"vi\"," +
                        "\"it\":\"it\"," +
                        "\"pt\":\"pt\"," +
                        "\"ar\":\"ar\"," +
                        "\"zh\":\"exception\"," +
                        "\"zh_HK\":\"zh-hant\"," +
                        "\"zh_TW\":\"zh-hant\"," +
                        "\"zh_MO\":\"zh-hant\"," +
                        "\"zh_CN\":\"zh-hans\"," +
                        "\"zh_SG\":\"zh-hans\"" +
                        "}"
            )
        } catch (e: JSONException) {
            Logger.coreLog("[Configuration] processLanguage() jsonDataStandardLanguageTable e: ${e.message}", Logger.LogType.Warning)
            JSONObject()
        }

        // Used only when the bare-language lookup returns the marker "exception". For example,
        // "zh" with a country that has no entry, such as US, ends up as "zh-hant".
        val jsonDataExceptionLanguageTable: JSONObject = try {
            JSONObject(
                "{" +
                        "\"zh\":\"zh-hant\"" +
                        "}"
            )
        } catch (e: JSONException) {
            Logger.coreLog("[Configuration] processLanguage() jsonDataExceptionLanguageTable e: ${e.message}", Logger.LogType.Warning)
            JSONObject()
        }

        // Script Code 를 가져옮. 시스템에서 가져올수 없을 경우도 있음
        var scriptCode: String? = null
        try {
            // getScript is reached by reflection. If it is missing or fails, the exception is
            // swallowed, scriptCode stays null and the script step is skipped.
            val c = Class.forName("java.util.Locale")
            val m = c.getMethod("getScript")
            val s = m.invoke(Locale.getDefault())
            scriptCode = (s as String).lowercase(Locale.US)
        } catch (ignore: Exception) {
        }

        // Standard 국가 언어코드로 변환
        var currentLanguage: String? = null
        if (scriptCode != null) {
            try {
                val sCodeLang = String.format("%s-%s", language.lowercase(Locale.US), scriptCode)
                currentLanguage = jsonDataStandardLanguageTable.opt(sCodeLang) as? String
            } catch (e: Exception) {
                Logger.coreLog("[Configuration] processLanguage() scriptCode e: ${e.message}", Logger.LogType.Warning)
            }
        }

        // 스크립트 변환 값이 없다면, Country Code 로 국가 언어코드로 변환
        val country = Locale.getDefault().country.uppercase(Locale.US)
        if (currentLanguage == null) {
            try {
                // The language is lowercased and the country uppercased, so keys match the table's
                // mixed-case entries such as "zh_CN". For "ko" on a KR device, "ko_KR" has no
                // entry and the next step yields "ko".
                val cCodeLang = String.format("%s_%s", language.lowercase(Locale.US), country)
                currentLanguage = jsonDataStandardLanguageTable.opt(cCodeLang) as? String
            } catch (e: Exception) {
                Logger.coreLog("[Configuration] processLanguage() countryCode e: ${e.message}", Logger.LogType.Warning)
            }
        }

        // 국가 변환 값이 없다면, 언어코드만으로 변환하고 예외언어는 예외 테이블에서 가져옮
        if (currentLanguage == null) {
            try {
                val uNLang = language.lowercase(Locale.US)
                currentLanguage = jsonDataStandardLanguageTable.opt(uNLang) as? String

                if (currentLanguage == "exception") {
                    currentLanguage = jsonDataExceptionLanguageTable.opt(uNLang) as? String
                }
            } catch (e: Exception) {
                Logger.coreLog("[Configuration] processLanguage() currentLanguage e: ${e.message}", Logger.LogType.Warning)
                currentLanguage = null
            }
        }

        // 변환 값이 없으면 기본 언어 사용
        if (currentLanguage == null) {
            // Any language absent from the table, such as "xx", falls back to the default
            // language's value.
            currentLanguage = HIVE_LANGUAGE_DEFAULT.value
        }

        // 설정 파일에 저장
        PropertyManager.getInstance(CORE_CONFIG).apply {
            set(HIVE_LANGUAGE, currentLanguage)
            write()
        }

        // 하이브컨텍스트에 언어를 업데이트함
        HiveContext.updateLocale(currentLanguage)

        return currentLanguage
    }

    /**
     * A stored non-blank value is used as it is, without re-mapping. The setter always re-resolves
     * its input, so a blank or null value falls back to the platform language.
     */
    var gameLanguage: String = PropertyManager.getInstance(CORE_CONFIG).get(HIVE_LANGUAGE).let { langOnConfigFile ->
        when {
            !langOnConfigFile.isNullOrBlank() -> langOnConfigFile
            else -> processLanguage(null)
        }
    }
        set(value) {
            field = processLanguage(value)
        }

    /**
     * 테마. 기본 라이트 사용.
     */
    var hiveTheme: HiveTheme = HiveTheme.HiveLight

    /**
     * 화면 방향 설정.
     */
    var hiveOrientation: HiveOrientation = HiveOrientation.UNDEFINED


    /**
     * 국가코드.
     * 값이 없을경우 UNKNOWN을 반환하며, 한 번만 설정할 수 있다.
     */
    var hiveCountry: String = HIVE_COUNTRY_DEFAULT
        set(value) {
            // The value can be set while the field still equals "UNKNOWN". Assigning "UNKNOWN"
            // therefore keeps it open for a later value.
            if (field == HIVE_COUNTRY_DEFAULT) {
                field = value
            }
        }

    /**
     * 국가 표준시 정보
     * 값이 비어 있을 때만 설정할 수 있다.
     */
    var timezone: JSONObject = JSONObject()
        set(value) {
            // The value is accepted only while the current object has no keys. Assigning an empty
            // JSONObject leaves it settable.
            if (field.length() <= 0)
                field = value
        }

    /**
     * HiveTime in seconds, captured on first access and fixed for the rest of the process.
     */
    val sessionId: Long by lazy {
        (HiveTime.getHiveTime().time / 1000L)
    }

    /**
     * Reuses the stored UUID string. A missing key gives null, and a string that will not parse is
     * logged and treated as missing. In both cases a new random UUID is generated and persisted,
     * so the id stays stable across launches.
     */
    val analyticsId: String by lazy {
        val instance = PropertyManager.getInstance(CORE_CONFIG)
        val savedId = instance.get(HIVE_ANALYTICS_ID)
        var uuid: UUID? = try {
            savedId?.run { UUID.fromString(savedId) }
        } catch (e: Exception) {
            Logger.coreLog("load AnalyticsId exception : $e", Logger.LogType.Warning)
            null
        }
        if (uuid == null) {
            uuid = UUID.randomUUID()
            PropertyManager.getInstance(CORE_CONFIG).also {
                it.set(HIVE_ANALYTICS_ID, uuid.toString())
            }.also { it.write() }
        }

        // The least significant half is written first, then the most significant half, each
        // little-endian. These 16 bytes encode to a 24-character Base64 string ending in "==".
        val buffer = ByteBuffer.wrap(ByteArray(16))
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(uuid.leastSignificantBits)
        buffer.putLong(uuid.mostSignificantBits)

        Base64.encodeToString(buffer.array(), Base64.NO_WRAP)
    }

    /**
     * 13세 미만 연령 제한 여부
     * 값이 바뀌면 설정 파일에 저장한다.
     */
    var ageGateU13 =
        PropertyManager.getInstance(CORE_CONFIG).get(HIVE_AGE_GATE_U13, "false").toBoolean()
        set(value) {
            // The file is written only when the value changes, so repeated assignments of the same
            // value do no I/O.
            if (field != value) {
                field = value
                PropertyManager.getInstance(CORE_CONFIG).also {
                    it.set(HIVE_AGE_GATE_U13, value.toString())
                }.also { it.write() }
            }
        }

    var isUrlEncode: String = "Y"

    /**
     * 미러 URL. 설정 시 설정 파일에 저장하고, null이면 삭제한다.
     */
    var mirrorUrl: String? = PropertyManager.getInstance(CORE_CONFIG).get(MIRROR_URL)
        set(value) {
            // Unlike ageGateU13, this writes the file on every assignment, even when the value is
            // unchanged. Null removes the key, so the next launch reads null.
            field = value
            PropertyManager.getInstance(CORE_CONFIG).apply {
                when (value) {
                    null -> this.remove(MIRROR_URL)
                    else -> this.set(MIRROR_URL, value)
                }
            }.also { it.write() }
        }

    var isMirrorUrlDirect: Boolean = false

    var whiteListDomains: String? = PropertyManager.getInstance(CORE_CONFIG).get(WHITELIST_DOMAIN)
        set(value) {
            // Same persistence rule as mirrorUrl: assigning null deletes the stored key, and any
            // other value is stored and written right away.
            field = value
            PropertyManager.getInstance(CORE_CONFIG).apply {
                when (value) {
                    null -> this.remove(WHITELIST_DOMAIN)
                    else -> this.set(WHITELIST_DOMAIN, value)
                }
            }.also { it.write() }
        }

    var googleLegacySupport = false

    var minGooglePlayServices = 0

    var facebookPermissionList: List<String>? = null

    var chinaMarketVivoOpenId = ""
    var chinaMarketVivoAppId = ""
}
