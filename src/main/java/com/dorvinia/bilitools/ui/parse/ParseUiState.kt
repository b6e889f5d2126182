/*
 * The parse screen: the input and its media, the items and which are chosen, the streams of the
 * selected item with the chosen ones, and the extras to download beside the media.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.AudioStream
import com.dorvinia.bilitools.data.model.MediaInfo
import com.dorvinia.bilitools.data.model.MediaItem
import com.dorvinia.bilitools.data.model.OutputType
import com.dorvinia.bilitools.data.model.VideoCodec
import com.dorvinia.bilitools.data.model.VideoStream
import com.dorvinia.bilitools.data.model.getCapabilities

data class ParseUiState(
    val inputText: String = "",
    val loading: Boolean = false,
    val collectionModeLoading: Boolean = false,
    val error: String? = null,
    val isLoggedIn: Boolean = false,
    val subtitleRefreshRevision: Int = 0,
    val mediaInfo: MediaInfo? = null,
    val items: List<MediaItem> = emptyList(),
    val selectedItemIndex: Int = 0,
    val previewItemIndex: Int? = null,
    val selectedItemIndices: List<Int> = emptyList(),
    val collectionMode: Boolean = false,
    val selectedSectionId: Long? = null,
    val pagination: ParsePagination = ParsePagination(),
    val outputType: OutputType? = null,
    val streamsLoadingKey: StreamRequestKey? = null,
    val audioStreams: List<AudioStream> = emptyList(),
    val videoStreams: List<VideoStream> = emptyList(),
    val compatibleCodecs: List<VideoCodec> = emptyList(),
    val compatibleAudioCodecs: List<AudioOption> = emptyList(),
    val availableQualities: List<QualityOption> = emptyList(),
    val selectedQualityId: Int? = null,
    val selectedCodec: VideoCodec? = null,
    val selectedAudioId: Int? = null,
    val subtitleEnabled: Boolean = false,
    val embedSubtitlesEnabled: Boolean = false,
    val embedLyricsEnabled: Boolean = false,
    val aiSummaryEnabled: Boolean = false,
    val nfoCollectionEnabled: Boolean = false,
    val nfoSingleEnabled: Boolean = false,
    val danmakuLiveEnabled: Boolean = false,
    val danmakuHistoryEnabled: Boolean = false,
    val selectedImageIds: Set<String> = emptySet(),
    val opusContentEnabled: Boolean = false,
    val opusImagesEnabled: Boolean = false,
    val subtitleSelection: SubtitleLanguageSelection = SubtitleLanguageSelection.All,
    val subtitleCatalogs: Map<List<SubtitleCatalogSourceKey>, SubtitleCatalog> = emptyMap(),
    val subtitleList: List<com.dorvinia.bilitools.data.model.SubtitleInfo> = emptyList(),
    val submission: DownloadSubmissionProgress? = null,
) {
    /** Opus images count only while a chosen item is an opus post. */
    val opusImagesEffectivelyEnabled: Boolean
        get() = opusImagesEnabled && selectedMediaTypes().any { it.getCapabilities().supportsOpusExport }
}

/** The stream output of the selected item: the chosen output type where that item has streams. */
fun ParseUiState.getAvailableStreamFormat(): OutputType? =
    outputType?.takeIf { items.getOrNull(selectedItemIndex)?.type?.getCapabilities()?.supportsPlaybackStream == true }

/** Which items were loaded together: [generation] changes whenever the list starts anew. */
data class ParsePagination(
    val generation: Int = 0,
    val pageStarts: List<Int> = listOf(0),
    val hasMore: Boolean = false,
) {
    /** The 1-based page that holds the item at [index], or null past the list. */
    fun pageAt(index: Int): Int? = pageStarts.indexOfLast { it <= index }.takeIf { index >= 0 && it >= 0 }?.plus(1)
}

/** What the streams loaded for the selected item were loaded for. */
data class StreamRequestKey(
    val mediaId: String,
    val mediaType: com.dorvinia.bilitools.data.model.MediaType,
    val selectedSectionId: Long?,
    val paginationGeneration: Int,
    val collectionMode: Boolean,
    val selectedItemIndex: Int,
    val outputType: OutputType?,
)

data class PresentationDetailQuery(
    val id: String,
    val type: com.dorvinia.bilitools.data.model.MediaType,
    val options: com.dorvinia.bilitools.data.model.MediaQueryOptions = com.dorvinia.bilitools.data.model.MediaQueryOptions(),
)

data class QualityOption(val id: Int, val label: String)

/** One item's subtitle in one language, or why it could not be had. */
data class SubtitleCopyEntry(
    val title: String,
    val language: String?,
    val text: String?,
    val error: String?,
)

internal sealed interface ParseEvent {
    data class CopySingleSubtitle(val entry: SubtitleCopyEntry) : ParseEvent

    data class CopySingleAiSummary(val entry: AiSummaryCopyEntry) : ParseEvent

    data object DownloadQueued : ParseEvent
}
