package com.prilerex.hivecore.configuration

import java.util.Locale

/**
 * Enum which is used for screen orientation.
 */
enum class HiveOrientation(val value: String) {
    /**
     * The orientation is undefined.
     */
    UNDEFINED("UNDEFINED"),

    /**
     * The orientation is configured to ALL.
     */
    ALL("ALL"),

    /**
     * The orientation is configured to PORTRAIT.
     */
    PORTRAIT("PORTRAIT"),

    /**
     * The orientation is configured to LANDSCAPE.
     */
    LANDSCAPE("LANDSCAPE");

    companion object {
        fun getEnum(value: String): HiveOrientation {
            // Locale.US avoids locale-specific case rules, so "landscape" always becomes
            // "LANDSCAPE".
            val upperCaseValue = value.uppercase(Locale.US)
            // An unknown name such as "sideways" returns UNDEFINED instead of throwing.
            return try {
                HiveOrientation.valueOf(upperCaseValue)
            } catch (e: Throwable) {
                return UNDEFINED
            }
        }
    }
}
