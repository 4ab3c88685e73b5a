package com.prilerex.hivecore.configuration

import java.util.Locale

/**
 * Enum which is used for theme.
 */
enum class HiveTheme(val value: String) {

    /**
     * The theme is configured to HiveLight.
     */
    HiveLight("hiveLight"),

    /**
     * The theme is configured to HiveDark.
     */
    HiveDark("hiveDark");
    companion object {
        /**
         * The match is case-sensitive. "hiveDark" matches HiveDark, but "hivedark" falls back to
         * HiveLight.
         */
        fun getEnum(value: String): HiveTheme {
            for (text: HiveTheme in HiveTheme.values()) {
                if (text.value == value) {
                    return text
                }
            }
            return HiveLight
        }
    }
    /**
     * For example, HiveDark gives "hivedark".
     */
    fun getLowerCaseValue(): String {
        return value.lowercase(Locale.US)
    }
}
