/*
 * Maps server zone strings to entries. getEnum compares exactly and case-sensitively, so "Real" or
 * "" falls back to REAL.
 */
package com.prilerex.hivecore.configuration

/**
 * Enum that is used for the server type.
 */
@Suppress("EnumEntryName")
enum class HiveZoneType(val value: String) {
    REAL("real"),
    SANDBOX("sandbox"),
    TEST("test"),
    DEV("dev");

    companion object {
        fun getEnum(value: String): HiveZoneType {
            HiveZoneType.values().forEach { zt ->
                if (value == zt.value) {
                    return zt
                }
            }
            return REAL
        }
    }
}
