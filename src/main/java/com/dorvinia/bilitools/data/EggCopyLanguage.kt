/*
 * Picks which easter-egg copy language to show from a locale list. The chosen value's assetName
 * names the JSON asset the repository loads.
 */
package com.dorvinia.bilitools.data

import android.os.LocaleList
import com.dorvinia.bilitools.core.AppLanguage

enum class EggCopyLanguage(val assetName: String) {
    SimplifiedChinese("zh-Hans"),
    TraditionalChinese("zh-Hant"),
    English("en");

    companion object {
        private val supportedTags = AppLanguage.entries
            .filter { it != AppLanguage.System }
            .map { it.languageTag }
            .toTypedArray()

        fun resolve(locales: LocaleList): EggCopyLanguage? {
            // The candidates are the first locale matching any app language tag, with System
            // excluded.
            val match = locales.getFirstMatch(supportedTags)
            return when (AppLanguage.fromLocale(match)) {
                // System falls back to Simplified Chinese. The result is null only when fromLocale
                // returns null.
                AppLanguage.SimplifiedChinese, AppLanguage.System -> SimplifiedChinese
                AppLanguage.TraditionalChinese -> TraditionalChinese
                AppLanguage.English -> English
                null -> null
            }
        }
    }
}
