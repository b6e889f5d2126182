/*
 * Derives queries, keys and state changes for the parse screen from parsed media and ParseUiState.
 * Detail queries are built per item type, and they decide whether presentation data still needs
 * fetching. Stable keys identify extras targets and the stream request that a state would load.
 * The state helpers return copies of ParseUiState: they clear loaded streams, turn off extra
 * selections that the selected media types cannot support, and reconcile the opus image flag, all
 * driven by each type's capabilities.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.MediaCapabilities
import com.dorvinia.bilitools.data.model.MediaInfo
import com.dorvinia.bilitools.data.model.MediaItem
import com.dorvinia.bilitools.data.model.MediaQueryOptions
import com.dorvinia.bilitools.data.model.MediaType
import com.dorvinia.bilitools.data.model.MediaUpper
import com.dorvinia.bilitools.data.model.OutputType
import com.dorvinia.bilitools.data.model.getCapabilities
import java.time.LocalDate
import java.time.format.DateTimeFormatter

private const val TAG = "ParseViewModel"

/**
 * Builds a type-prefixed id and returns null when the needed id is missing or blank; for example,
 * a bangumi item with epid 42 yields "ep42" even if ssid is also set, and a video prefers a
 * trimmed bvid over aid.
 */
fun buildPresentationDetailQuery(item: MediaItem): PresentationDetailQuery? {
    return when (item.type) {
        MediaType.Video -> {
            val id = item.bvid?.trim()?.takeIf { it.isNotBlank() }
                ?: item.aid?.toString()
                ?: return null
            PresentationDetailQuery(
                id,
                MediaType.Video,
                MediaQueryOptions(includeCollection = false),
            )
        }
        MediaType.Bangumi -> {
            val id = item.epid?.let { "ep$it" }
                ?: item.ssid?.let { "ss$it" }
                ?: return null
            PresentationDetailQuery(id, MediaType.Bangumi)
        }
        MediaType.Music -> {
            val sid = item.sid ?: return null
            PresentationDetailQuery(
                "au$sid",
                MediaType.Music,
                MediaQueryOptions(includePlaylist = false),
            )
        }
        MediaType.Opus -> {
            val id = item.cvid?.let { "cv$it" }
                ?: item.opid?.trim()?.takeIf { it.isNotBlank() }
                ?: return null
            PresentationDetailQuery(id, MediaType.Opus)
        }
        else -> null
    }
}

fun shouldSupplementPresentation(info: MediaInfo, item: MediaItem): Boolean {
    if (item.metadata.presentationDetailsComplete) return false
    // An item without a usable query cannot be supplemented, so the ordinal check is never reached
    // for it.
    if (buildPresentationDetailQuery(item) == null) return false
    // Decided by the MediaType ordinal of the parsed media.
    return when (info.type.ordinal) {
        0 -> info.collection && item.metadata.videoParts.isEmpty()
        4, 5, 6, 8, 9, 10, 11 -> true
        else -> false
    }
}

/**
 * Takes the first available identifier in priority order, so an item with aid 1 and cid 2 gets
 * "aid:1:cid:2" even if it has an epid; the bvid and url fallbacks include the list index, so
 * those keys change if items are reordered.
 */
internal fun MediaItem.extrasTargetKey(): ExtrasTargetKey {
    val stableId = when {
        aid != null && cid != null -> "aid:$aid:cid:$cid"
        epid != null -> "epid:$epid"
        cid != null -> "cid:$cid"
        !bvid.isNullOrBlank() -> "bvid:$bvid:index:$index"
        cvid != null -> "cvid:$cvid"
        !opid.isNullOrBlank() -> "opid:$opid"
        else -> "url:$url:index:$index"
    }
    return ExtrasTargetKey(type = type, stableId = stableId)
}

fun resolveDisplayedUpper(state: ParseUiState): MediaUpper? {
    val media = state.mediaInfo ?: return null
    val selected = state.items.getOrNull(state.selectedItemIndex)
    val previewed = state.previewItemIndex?.let { state.items.getOrNull(it) }
    // In collection mode, a video collection shows the collection-level upper unless an item is
    // being previewed.
    if (
        state.collectionMode &&
        media.type == MediaType.Video &&
        media.collection &&
        previewed == null
    ) {
        return media.nfo.upper
    }
    // Otherwise the previewed item wins over the selected one, and the media-level upper is used
    // when both give null.
    return previewed?.resolvedUpper(media)
        ?: selected?.resolvedUpper(media)
        ?: media.nfo.upper
}

fun ParseUiState.streamRequestKeyOrNull(): StreamRequestKey? {
    val media = mediaInfo ?: return null
    // An out-of-range selection, such as after the item list shrinks, yields no key rather than
    // one for a missing item.
    if (selectedItemIndex !in items.indices) return null
    // A change to any of these fields, including a new pagination generation, produces a different
    // key, which separates one stream load from another.
    return StreamRequestKey(
        mediaId = media.id,
        mediaType = media.type,
        selectedSectionId = selectedSectionId,
        paginationGeneration = pagination.generation,
        collectionMode = collectionMode,
        selectedItemIndex = selectedItemIndex,
        outputType = getAvailableStreamFormat(),
    )
}

/**
 * A null type has no capabilities, which gives no output type and sets both flags to false.
 */
fun defaultParseContentSelection(type: MediaType?): DefaultParseContentSelection {
    val capabilities = type?.getCapabilities()
    return DefaultParseContentSelection(
        OutputType.AudioVideo.takeIf { capabilities?.supportsPlaybackStream == true },
        capabilities?.supportsOpusExport == true,
        capabilities?.supportsOpusExport == true,
    )
}

fun formatBiliApiErrorMessage(
    message: String?,
    code: Int,
    fallback: String,
): String {
    // A blank message or the literal "0" falls back, so message "0" with code -400 gives the
    // fallback followed by " (-400)"; code 0 appends nothing.
    val trimmedMessage = message?.trim()?.takeIf { it.isNotEmpty() && it != "0" }
    val resolvedMessage = trimmedMessage ?: fallback
    return if (code != 0) {
        "$resolvedMessage ($code)"
    } else {
        resolvedMessage
    }
}

val ParseUiState.embedSubtitlesApplicable: Boolean
    get() = outputType == OutputType.AudioVideo || outputType == OutputType.VideoOnly
val ParseUiState.embedLyricsApplicable: Boolean
    get() = outputType == OutputType.AudioOnly

/**
 * Only the primary selected item's type is checked for playback support, not every index in
 * selectedItemIndices.
 */
fun ParseUiState.canAutoLoadStream(): Boolean {
    return !loading &&
        !collectionModeLoading &&
        error.isNullOrBlank() &&
        mediaInfo != null &&
        outputType != null &&
        selectedItemIndices.isNotEmpty() &&
        items.getOrNull(selectedItemIndex)?.type?.getCapabilities()?.supportsPlaybackStream == true
}

/**
 * Clears the loading key together with every stream-derived list, leaving a state with no loaded
 * or pending streams.
 */
fun ParseUiState.withoutLoadedStreams(): ParseUiState {
    return copy(
        streamsLoadingKey = null,
        audioStreams = emptyList(),
        videoStreams = emptyList(),
        compatibleCodecs = emptyList(),
        compatibleAudioCodecs = emptyList(),
        availableQualities = emptyList(),
    )
}

/**
 * Each extra stays enabled only if at least one given type supports it, so an empty collection
 * turns every extra off and empties the image selection; lyrics embedding depends on playback
 * support.
 */
fun ParseUiState.restrictExtraSelections(mediaTypes: Collection<MediaType>): ParseUiState {
    val capabilities = mediaTypes.map(MediaType::getCapabilities)
    return copy(
        subtitleEnabled = subtitleEnabled && capabilities.any { it.supportsSubtitleExport },
        embedSubtitlesEnabled = embedSubtitlesEnabled && capabilities.any { it.supportsSubtitleExport },
        embedLyricsEnabled = embedLyricsEnabled && capabilities.any { it.supportsPlaybackStream },
        aiSummaryEnabled = aiSummaryEnabled && capabilities.any { it.supportsAiSummaryExport },
        nfoCollectionEnabled = nfoCollectionEnabled && capabilities.any { it.supportsNfoExport },
        nfoSingleEnabled = nfoSingleEnabled && capabilities.any { it.supportsNfoExport },
        danmakuLiveEnabled = danmakuLiveEnabled && capabilities.any { it.supportsDanmakuExport },
        danmakuHistoryEnabled = danmakuHistoryEnabled && capabilities.any { it.supportsDanmakuExport },
        selectedImageIds = if (capabilities.any { it.supportsAuxiliaryImageExport }) {
            selectedImageIds
        } else {
            emptySet()
        },
    )
}

fun ParseUiState.withResolvedOpusImageSelection(): ParseUiState {
    // When the stored flag and the effective flag differ, the stored flag is switched off; when
    // they match, the same instance is returned.
    return if (opusImagesEnabled != opusImagesEffectivelyEnabled) {
        copy(opusImagesEnabled = false)
    } else {
        this
    }
}

internal fun ParseUiState.selectedMediaTypes(): List<MediaType> {
    // Indices past the end of items are dropped silently, so the list can be shorter than the
    // selection.
    return selectedItemIndices.mapNotNull { index -> items.getOrNull(index)?.type }
}

private fun ParseUiState.selectedMediaSupports(
    capability: (MediaCapabilities) -> Boolean,
): Boolean {
    // An empty selection returns false.
    return selectedMediaTypes().any { type -> capability(type.getCapabilities()) }
}

internal fun defaultDate(): String {
    // Uses the system clock and the default time zone, and formats the date as year-month-day.
    return LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
}
