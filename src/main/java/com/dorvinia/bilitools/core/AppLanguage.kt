/*
 * The languages the app offers; System follows the device.
 */
package com.dorvinia.bilitools.core

import java.util.Locale

enum class AppLanguage(val languageTag: String) {
    System(""),
    SimplifiedChinese("zh-Hans"),
    TraditionalChinese("zh-Hant"),
    English("en");

    companion object {
        /** The app language a locale belongs to, or null for a locale the app has no text for. */
        fun fromLocale(locale: Locale?): AppLanguage? {
            if (locale == null) return null
            return when (locale.language) {
                "zh" -> if (locale.script == "Hant" ||
                    (locale.script.isEmpty() && locale.country in setOf("TW", "HK", "MO"))
                ) TraditionalChinese else SimplifiedChinese
                "en" -> English
                else -> null
            }
        }
    }
}
