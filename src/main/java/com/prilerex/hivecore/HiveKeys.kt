/*
 * Lists the request-parameter names as enum entries, each carrying its JSON key string. Code
 * passes an entry to the put, putCheck and putCI JSONObject helpers, which write under its value.
 */
package com.prilerex.hivecore

/**
 * Common request parameter names; each value is the name after KEY_.
 */
@Suppress("EnumEntryName")
enum class HiveKeys(val value: String) {
    KEY_sdk_version("sdk_version"),
    KEY_device_country("device_country"),
    KEY_hive_country("hive_country"),
    KEY_mac("mac"),
    KEY_mcc("mcc"),
    KEY_mnc("mnc"),
    KEY_mq_mac("mq_mac"),
    KEY_mq_mcc("mq_mcc"),
    KEY_mq_mnc("mq_mnc"),
    KEY_mq_imei("mq_imei"),
    KEY_oq_mac("oq_mac"),
    KEY_oq_mcc("oq_mcc"),
    KEY_oq_mnc("oq_mnc"),
    KEY_server_id("server_id"),
    KEY_language("language"),
    KEY_timezone("timezone"),
    /**
     * putCI fills this key with "Y".
     */
    KEY_is_url_encode("is_url_encode"),
    KEY_analytics_id("analytics_id"),
    KEY_app_version("app_version"),
    KEY_game_language("game_language"),
    KEY_track("track"),
    KEY_interface_version("interface_version"),
    KEY_build_time("build_time"),
    /**
     * putCI writes this key only while Configuration.ageGateU13 is true and leaves it out when
     * false.
     */
    KEY_age_gate_u13("age_gate_u13")
}
