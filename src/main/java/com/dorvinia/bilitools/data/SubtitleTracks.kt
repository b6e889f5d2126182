/*
 * Subtitles in downloads: the tracks to look for and embed, and a language's display name.
 */
package com.dorvinia.bilitools.data

import com.dorvinia.bilitools.data.model.DownloadExtraTaskSpec
import com.dorvinia.bilitools.data.model.SubtitleInfo
import com.dorvinia.bilitools.data.model.SubtitleTrackEmbedding
import java.util.Locale

/** One subtitle to look for, with the spec of the task that fetches it. */
internal data class SubtitleDiscoveryTask(
    val subtitle: SubtitleInfo,
    val spec: DownloadExtraTaskSpec,
)

/** The tracks whose language is selected, in the selection's order. */
internal fun selectEmbeddedSubtitleTracks(
    subtitles: List<SubtitleInfo>,
    selection: SubtitleTrackEmbedding,
): List<SubtitleInfo> = selection.languages.flatMap { lan -> subtitles.filter { it.lan == lan } }

/** A language code's name in that language, or the code itself when it names no language. */
fun subtitleLanguageDisplayName(lan: String): String {
    val locale = Locale.forLanguageTag(lan)
    return locale.getDisplayName(locale).ifBlank { lan }
}

/** The track's own language name, else the language code's name. */
fun SubtitleInfo.getDisplayName(): String = lanDoc.ifBlank { subtitleLanguageDisplayName(lan) }
