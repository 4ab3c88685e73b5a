package com.prilerex.hivecore.configuration

/**
 * Enum which is used for language list
 */
enum class HiveLanguage(val value: String) {

    /**
     * Arabic
     */
    LanguageAR("ar"),

    /**
     * German
     */
    LanguageDE("de"),

    /**
     * English
     */
    LanguageEN("en"),

    /**
     * Spanish
     */
    LanguageES("es"),

    /**
     * French
     */
    LanguageFR("fr"),

    /**
     * Indonesian
     */
    LanguageIN("in"),

    /**
     * Italian
     */
    LanguageIT("it"),

    /**
     * Japanese
     */
    LanguageJA("ja"),

    /**
     * Korean
     */
    LanguageKO("ko"),

    /**
     * Portuguese
     */
    LanguagePT("pt"),

    /**
     * Russian
     */
    LanguageRU("ru"),

    /**
     * Thai
     */
    LanguageTH("th"),

    /**
     * Turkish
     */
    LanguageTR("tr"),

    /**
     * Vietnamese
     */
    LanguageVI("vi"),

    /**
     * Simplified Chinese
     */
    LanguageZHS("zh-hans"),

    /**
     * Traditional Chinese
     */
    LanguageZHT("zh-hant");
    companion object {
        /**
         * The match is exact and case-sensitive. For example, "zh-hans" gives LanguageZHS, while
         * "ZH-HANS", "zh" or an unknown code falls back to LanguageEN.
         */
        fun getEnum(value: String): HiveLanguage {
            for (text: HiveLanguage in HiveLanguage.values()) {
                if (text.value == value) {
                    return text
                }
            }
            return LanguageEN
        }
    }

}
