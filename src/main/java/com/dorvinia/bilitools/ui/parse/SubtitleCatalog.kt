/*
 * The subtitle catalog of the chosen items, where it is loaded from, and the language selection
 * over it.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.MediaItem
import com.dorvinia.bilitools.data.model.SubtitleInfo
import com.dorvinia.bilitools.data.model.getCapabilities

/** The subtitle languages found across the chosen items, and how many of them have each. */
data class SubtitleCatalog(
    val options: List<SubtitleInfo> = emptyList(),
    val resolvedVideoCounts: Map<String, Int> = emptyMap(),
    val totalSources: Int = 0,
    val completedSources: Int = 0,
    val failedSources: Int = 0,
)

data class SubtitleCatalogSourceKey(val target: ExtrasTargetKey)

/** An item whose subtitles the catalog lists; [expandPages] lists each of its pages. */
data class SubtitleCatalogSource(
    val key: SubtitleCatalogSourceKey,
    val item: MediaItem,
    val expandPages: Boolean,
)

/** In how many of the catalog's videos a language is found. */
data class SubtitleAvailability(val videos: Int, val total: Int)

internal fun subtitleCatalogTargets(state: ParseUiState): List<SubtitleCatalogSource> =
    state.selectedItemIndices.mapNotNull { state.items.getOrNull(it) }
        .filter { it.type.getCapabilities().supportsSubtitleExport }
        .map { SubtitleCatalogSource(SubtitleCatalogSourceKey(it.extrasTargetKey()), it, it.metadata.videoParts.size > 1 && state.collectionMode) }

internal fun withSubtitleCatalog(state: ParseUiState, catalog: SubtitleCatalog): ParseUiState = state.copy(
    subtitleCatalogs = mapOf(subtitleCatalogTargets(state).map { it.key } to catalog),
    subtitleList = catalog.options,
)

fun ParseUiState.subtitleAvailability(subtitle: SubtitleInfo): SubtitleAvailability? =
    subtitleCatalogs.values.firstOrNull()?.let { SubtitleAvailability(it.resolvedVideoCounts[subtitle.lan] ?: 0, it.totalSources) }

fun SubtitleLanguageSelection.isEmpty(): Boolean =
    this is SubtitleLanguageSelection.Languages && languages.isEmpty()

/** Adds or removes [lan]; from All, every other language of [all] stays chosen. */
fun SubtitleLanguageSelection.toggle(lan: String, all: List<SubtitleInfo>): SubtitleLanguageSelection {
    val chosen = when (this) {
        SubtitleLanguageSelection.All -> all.map { it.lan }.toSet()
        is SubtitleLanguageSelection.Languages -> languages
    }
    return SubtitleLanguageSelection.Languages(if (lan in chosen) chosen - lan else chosen + lan)
}

fun selectSubtitles(list: List<SubtitleInfo>, selection: SubtitleLanguageSelection): List<SubtitleInfo> = when (selection) {
    SubtitleLanguageSelection.All -> list
    is SubtitleLanguageSelection.Languages -> list.filter { it.lan in selection.languages }
}
