/*
 * Chooses which subtitles to copy: every language, or a set of language codes.
 */
package com.dorvinia.bilitools.ui.parse

sealed interface SubtitleLanguageSelection {
    data object All : SubtitleLanguageSelection
    data class Languages(val languages: Set<String>) : SubtitleLanguageSelection
}
