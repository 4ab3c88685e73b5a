package com.prilerex.hivecore

import com.prilerex.hivecore.HiveKeys.*
import org.json.JSONObject
import org.json.JSONObject.NULL

/**
 *   Android 端通用标识符(Identifier)
 */
/**
 * 添加Key，值为 NULL
 * @receiver JSONObject
 * @param key HiveKeys
 */
fun JSONObject.put(key : HiveKeys): JSONObject{
    // Stores JSONObject.NULL, so the key exists but isNull() is still true and putCI() will fill
    // it.
    return putCheck(key.value, NULL)
}

/**
 * 添加固定必备Key，以下Key的值为空时不添加
 * @receiver JSONObject
 * @param key HiveKeys
 * @param value Any?
 * @return JSONObject
 */
fun JSONObject.put(key : HiveKeys, value: Any?): JSONObject{
    when(key){
        KEY_sdk_version,
        KEY_device_country,
        KEY_hive_country,
        KEY_mac,
        KEY_mcc,
        KEY_mnc,
        KEY_mq_mac,
        KEY_mq_mcc,
        KEY_mq_mnc,
        KEY_mq_imei,
        KEY_oq_mac,
        KEY_oq_mcc,
        KEY_oq_mnc,
        KEY_server_id,
        KEY_language,
        KEY_timezone,
        KEY_is_url_encode,
        KEY_analytics_id,
        KEY_app_version,
        KEY_game_language-> {
            // For these keys a null value adds nothing and leaves any earlier value in place.
            // Other keys fall through and get NULL.
            val _value = checkJsonNull(value)
            return if (NULL == _value) this else putCheck(key.value, _value)
        }
        else -> {}
    }
    return putCheck(key.value, value)
}

/**
 * 简单参数值的JSONObject值装配
 * @receiver JSONObject
 * @return JSONObject
 */
fun JSONObject.putCI(): JSONObject{
    // 客户端语言
    if(this.isNull(KEY_language.value)) putCheck(KEY_language.value, Platform.language)
    // 游戏语言
    if(this.isNull(KEY_game_language.value)) putCheck(KEY_game_language.value, Configuration.gameLanguage)
    // 设备国家
    if(this.isNull(KEY_device_country.value)) putCheck(KEY_device_country.value, Platform.country)
    // 要求平台国家
    if(this.isNull(KEY_hive_country.value)) putCheck(KEY_hive_country.value, Configuration.hiveCountry)
    // 登录区服
    if(this.isNull(KEY_server_id.value)) putCheck(KEY_server_id.value, Configuration.serverId)
    // SDK版本
    if(this.isNull(KEY_sdk_version.value)) putCheck(KEY_sdk_version.value, Configuration.sdkVersion)
    // 区域标识
    if(this.isNull(KEY_track.value)) putCheck(KEY_track.value, Configuration.trackVersion)
    // 接口版本
    if(this.isNull(KEY_interface_version.value)) putCheck(KEY_interface_version.value, Configuration.getInterfaceVersion())
    // sdk 构建时间
    if(this.isNull(KEY_build_time.value)) putCheck(KEY_build_time.value, Configuration.sdkBuildTime)
    // 时区
    if(this.isNull(KEY_timezone.value)) putCheck(KEY_timezone.value, Configuration.timezone)
    // analytics id
    if(this.isNull(KEY_analytics_id.value)) putCheck(KEY_analytics_id.value, Configuration.analyticsId)
    // APP版本
    if(this.isNull(KEY_app_version.value)) putCheck(KEY_app_version.value, Product.buildVersion)
    // 是否是U13玩家
    if(this.isNull(KEY_age_gate_u13.value) && Configuration.ageGateU13) putCheck(KEY_age_gate_u13.value, true)
    // 是否使用 URL Encode
    if(this.isNull(KEY_is_url_encode.value)) putCheck(KEY_is_url_encode.value, Configuration.isUrlEncode)

    // Only missing or NULL keys get defaults, so values the caller set beforehand win.
    return this
}

/**
 * 添加必备参数，任然做空值判断
 * @receiver JSONObject
 * @param name String
 * @param value Any?
 * @return JSONObject
 */
fun JSONObject.putCheck(name: String, value : Any?): JSONObject{
    // org.json put() throws for NaN or infinite numbers. The key then holds NULL instead, so
    // chained calls keep going.
    return try {
        this.put(name, checkJsonNull(value))
    }catch (e: Exception){
        Logger.coreLog("key: $name Exception - $e", Logger.LogType.Warning)
        this.put(name, NULL)
    }
}

/**
 * 将 null 转换为 JSONObject.NULL
 * @param ref 数据对象
 * @return 原对象，或为 null 时返回 JSONObject.NULL
 */
fun checkJsonNull(ref: Any?): Any {
    // Passing null to org.json put() removes the key; NULL keeps it present.
    return ref ?: NULL
}
