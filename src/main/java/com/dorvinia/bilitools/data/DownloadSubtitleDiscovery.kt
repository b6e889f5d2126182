/*
 * Builds one subtitle discovery task per language, first from tracks picked by the embedding
 * selection, then from any requested language left over, and pairs each with a copy of the spec
 * narrowed to that single language.
 */
package com.dorvinia.bilitools.data

import com.dorvinia.bilitools.data.model.DownloadExtraTaskOperation
import com.dorvinia.bilitools.data.model.DownloadExtraTaskSpec
import com.dorvinia.bilitools.data.model.SubtitleInfo
import com.dorvinia.bilitools.data.model.SubtitleTrackEmbedding

internal fun planSubtitleDiscovery(
    subtitles: List<SubtitleInfo>,
    spec: DownloadExtraTaskSpec
): List<SubtitleDiscoveryTask> {
    val selected = selectEmbeddedSubtitleTracks(subtitles, spec.subtitleSelection)
    // Several tracks of one language collapse to the first, so each language yields at most one
    // task.
    val discoveryTasks = selected
        .distinctBy { it.lan }
        .toMutableList()
    val discoveredLanguages = discoveryTasks.mapTo(mutableSetOf()) { it.lan }
    // Requested languages that the selection did not cover still get a discovery task
    val missingLanguages = spec.subtitleSelection.languages
        .distinct()
        .filterNot(discoveredLanguages::contains)
    discoveryTasks += missingLanguages.map { language ->
        val known = subtitles.firstOrNull { it.lan == language }?.copy(url = "")
        known ?: SubtitleInfo(
            lan = language,
            lanDoc = subtitleLanguageDisplayName(language),
            url = ""
        )
    }
    return discoveryTasks.map { subtitle ->
        SubtitleDiscoveryTask(
            subtitle,
            spec.copy(
                operationKind = DownloadExtraTaskOperation.SubtitleDiscovery,
                subtitleTrackEmbedding = SubtitleTrackEmbedding(listOf(subtitle.lan))
            )
        )
    }
}
