/*
 * Derives queries, keys and state changes for the parse screen from parsed media and ParseUiState.
 * Detail queries are built per item type, and they decide whether presentation data still needs
 * fetching. Stable keys identify extras targets and the stream request that a state would load.
 * The state helpers return copies of ParseUiState: they clear loaded streams, turn off extra
 * selections that the selected media types cannot support, and reconcile the opus image flag, all
 * driven by each type's capabilities.
 */
package com.dorvinia.bilitools.ui.parse

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.core.AppContainer
import com.dorvinia.bilitools.core.AppLog
import com.dorvinia.bilitools.core.naming.NamingShape
import com.dorvinia.bilitools.core.naming.NamingTemplateScope
import com.dorvinia.bilitools.data.BiliApiException
import com.dorvinia.bilitools.data.DownloadChoices
import com.dorvinia.bilitools.data.DownloadPreferenceGroup
import com.dorvinia.bilitools.data.DownloadQualityMode
import com.dorvinia.bilitools.data.TopLevelFolderMode
import com.dorvinia.bilitools.data.model.AudioStream
import com.dorvinia.bilitools.data.model.DownloadExtraTaskOperation
import com.dorvinia.bilitools.data.model.DownloadExtraTaskSpec
import com.dorvinia.bilitools.data.model.DownloadGroup
import com.dorvinia.bilitools.data.model.DownloadItem
import com.dorvinia.bilitools.data.model.DownloadSubmitConfig
import com.dorvinia.bilitools.data.model.MediaThumb
import com.dorvinia.bilitools.data.model.SubtitleTrackEmbedding
import com.dorvinia.bilitools.data.model.VideoCodec
import com.dorvinia.bilitools.data.model.VideoStream
import com.dorvinia.bilitools.data.planSubtitleDiscovery
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
    return ExtrasTargetKey(mediaType = type, resourceId = stableId)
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
internal fun defaultParseContentSelection(type: MediaType?): DefaultParseContentSelection {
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

/**
 * The parse screen's state and work: parses a link into media and items, keeps the chosen items,
 * streams and extras, loads streams, subtitle catalogs, follower counts and item details as they
 * are needed, copies subtitles and AI summaries, and queues downloads.
 */
class ParseViewModel(private val container: AppContainer) : ViewModel() {
    internal val _state = MutableStateFlow(ParseUiState())
    val state: StateFlow<ParseUiState> = _state.asStateFlow()
    private val _events = Channel<ParseEvent>(Channel.BUFFERED)
    internal val events: Flow<ParseEvent> = _events.receiveAsFlow()
    private val _copyPreview = MutableStateFlow<CopyPreview?>(null)

    /** Entries to show in the copy preview sheet, when several were copied at once. */
    internal val copyPreview: StateFlow<CopyPreview?> = _copyPreview.asStateFlow()

    internal val mediaRepository get() = container.mediaRepository
    internal val opusRepository get() = container.opusRepository
    internal val downloadRepository get() = container.downloadRepository
    private val settings get() = container.settingsRepository.settings.value

    internal val upperFollowerCache = mutableMapOf<Long, Long>()
    internal var extrasRefreshGeneration = 0L
    internal val itemPresentationCache = mutableMapOf<String, MediaItem>()
    internal val itemPresentationRequests = mutableMapOf<String, Long>()
    internal var loadedStreamKey: StreamRequestKey? = null
    internal var loadingStreamKey: StreamRequestKey? = null
    internal var failedStreamKey: StreamRequestKey? = null
    private var parseJob: Job? = null
    private var pageItems: List<MediaItem> = emptyList()
    /** Loads the collection's list: its first pages as collection mode starts, then each next page. */
    private var appendJob: Job? = null

    internal val subtitleCatalogLoader = SubtitleCatalogLoader(
        resolve = { item -> item.takeIf { it.aid != null && it.cid != null } ?: mediaRepository.parse(item.url).items.first() },
        expand = { item ->
            item.metadata.videoParts.map { part -> item.copy(cid = part.cid, title = part.title) }
                .ifEmpty { mediaRepository.parse(item.url).items }
        },
        fetch = { target -> mediaRepository.subtitles(target.aid, target.cid) },
    )

    init {
        viewModelScope.launch {
            val loginState = Ref.BooleanRef().apply { element = _state.value.isLoggedIn }
            LoginCatalogStateFlow(_state).distinctUntilChanged()
                .collectLatest { SubtitleCatalogCollector(this@ParseViewModel, loginState).collect(it) }
        }
        viewModelScope.launch {
            ParseViewModelAutoStreamKeyFlow(_state, this@ParseViewModel).distinctUntilChanged()
                .collect(ParseViewModelStreamKeyCollector(this@ParseViewModel))
        }
        viewModelScope.launch {
            val targets = flow<DisplayedUpperFollowerTarget?> { _state.collect(DisplayedUpperCollector(this)) }
            ParseViewModelUpperFollowerFlow(targets).distinctUntilChanged()
                .collectLatest { UploaderFollowerCountUpdater(this@ParseViewModel).update(it) }
        }
    }

    fun updateInput(text: String) = _state.update { it.copy(inputText = text) }

    /** Reads the sign-in state again; a change reloads the subtitle catalog. */
    fun refreshLoginState() = _state.update { it.copy(isLoggedIn = container.sessionRepository.isLoggedIn) }

    /** The selected item's subtitle lines in [lan]. */
    internal suspend fun previewSubtitle(lan: String): List<SubtitleCue> {
        val snapshot = _state.value
        val item = resolved(snapshot.items.getOrNull(snapshot.selectedItemIndex) ?: return emptyList())
        val subtitle = mediaRepository.subtitles(item.aid!!, item.cid!!).firstOrNull { it.lan == lan } ?: return emptyList()
        return mediaRepository.subtitleLines(subtitle).map { (start, text) -> SubtitleCue(start, text) }
    }

    /** Puts an incoming link in the input and parses it. */
    fun submitExternalUrl(url: String) = parse(url)

    fun parse(text: String) {
        parseJob?.cancel()
        appendJob?.cancel()
        val previous = _state.value
        extrasRefreshGeneration++
        _state.value = ParseUiState(
            inputText = text,
            loading = true,
            isLoggedIn = previous.isLoggedIn,
            subtitleRefreshRevision = previous.subtitleRefreshRevision,
            pagination = ParsePagination(generation = previous.pagination.generation + 1),
        )
        parseJob = viewModelScope.launch {
            try {
                val parsed = mediaRepository.parse(text)
                pageItems = parsed.items
                val defaults = defaultParseContentSelection(parsed.info.type)
                _state.update { current ->
                    current.copy(
                        loading = false,
                        mediaInfo = parsed.info,
                        items = parsed.items,
                        selectedItemIndex = parsed.selectedIndex,
                        selectedItemIndices = listOf(parsed.selectedIndex),
                        // A music track has no video, so its stream output is its audio.
                        outputType = defaults.outputType?.let { if (parsed.info.type == MediaType.Music) OutputType.AudioOnly else it },
                        opusContentEnabled = defaults.opusContentEnabled,
                        opusImagesEnabled = defaults.opusImagesEnabled,
                    ).withRememberedChoices().let { it.restrictExtraSelections(it.selectedMediaTypes()) }.withResolvedOpusImageSelection()
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                logFailure("parse", error)
                _state.update { it.copy(loading = false, error = mapError(error)) }
            }
        }
    }

    /** Shows [item]'s details and streams without changing which items are chosen. */
    fun onItemClick(item: MediaItem) = _state.update { current ->
        val index = current.items.indexOf(item).takeIf { it >= 0 } ?: return@update current
        current.copy(selectedItemIndex = index, previewItemIndex = index).withoutLoadedStreams()
    }

    fun onItemSelectionChange(item: MediaItem, selected: Boolean) = _state.update { current ->
        val index = current.items.indexOf(item).takeIf { it >= 0 } ?: return@update current
        val indices = if (selected) (current.selectedItemIndices + index).distinct().sorted() else current.selectedItemIndices - index
        current.copy(selectedItemIndices = indices).let { it.restrictExtraSelections(it.selectedMediaTypes()) }.withResolvedOpusImageSelection()
    }

    fun setAllItemsSelected(selected: Boolean) = _state.update { current ->
        current.copy(selectedItemIndices = if (selected) current.items.indices.toList() else emptyList())
    }

    /** Lists the collection's episodes instead of the video's pages, or back. */
    fun setCollectionMode(enabled: Boolean) {
        val info = _state.value.mediaInfo ?: return
        if (!info.collection || enabled == _state.value.collectionMode) return
        extrasRefreshGeneration++
        appendJob?.cancel()
        if (!enabled) {
            _state.update { it.copy(collectionMode = false, items = pageItems, selectedItemIndex = 0, previewItemIndex = null, selectedItemIndices = listOf(0), pagination = ParsePagination(it.pagination.generation + 1)).withoutLoadedStreams() }
            return
        }
        _state.update { it.copy(collectionMode = true, collectionModeLoading = true) }
        appendJob = viewModelScope.launch {
            try {
                // Pages load until the parsed video is among them, so that it is the one chosen.
                var episodes = emptyList<MediaItem>()
                var pageStarts = emptyList<Int>()
                var hasMore = true
                while (hasMore && episodes.none { it.bvid == info.id }) {
                    pageStarts = pageStarts + episodes.size
                    val (more, next) = mediaRepository.collectionItems(info, page = pageStarts.size, COLLECTION_PAGE_SIZE)
                    episodes = episodes + more
                    hasMore = next
                }
                val current = episodes.indexOfFirst { it.bvid == info.id }.coerceAtLeast(0)
                _state.update {
                    it.copy(
                        collectionModeLoading = false, items = episodes, selectedItemIndex = current, previewItemIndex = null,
                        selectedItemIndices = listOf(current), pagination = ParsePagination(it.pagination.generation + 1, pageStarts, hasMore),
                    ).withoutLoadedStreams()
                }
                supplementPresentations()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                logFailure("collection", error)
                _state.update { it.copy(collectionMode = false, collectionModeLoading = false, error = mapError(error)) }
            }
        }
    }

    /** Adds the collection's next page to the list, as the list nears its end. */
    fun appendPage() {
        if (!_state.value.pagination.hasMore) return
        val snapshot = _state.value
        val info = snapshot.mediaInfo ?: return
        if (appendJob?.isActive == true) return
        val pagination = snapshot.pagination
        appendJob = viewModelScope.launch {
            try {
                val (more, hasMore) = mediaRepository.collectionItems(info, page = pagination.pageStarts.size + 1, COLLECTION_PAGE_SIZE)
                // A list that started anew meanwhile keeps its own pages.
                _state.update {
                    if (it.pagination != pagination) it
                    else it.copy(items = it.items + more, pagination = pagination.copy(pageStarts = pagination.pageStarts + it.items.size, hasMore = hasMore))
                }
                supplementPresentations()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                logFailure("collection", error)
                _state.update { it.copy(error = mapError(error)) }
            }
        }
    }

    fun setOutputType(type: OutputType) = _state.update { it.copy(outputType = type) }

    fun selectQuality(id: Int) = _state.update { current ->
        val codecs = current.videoStreams.filter { it.id == id }.mapNotNull { it.codec }.distinct().sortedWith(VideoCodecAscendingComparator())
        current.copy(selectedQualityId = id, compatibleCodecs = codecs, selectedCodec = current.selectedCodec?.takeIf { it in codecs } ?: codecs.firstOrNull())
    }

    fun selectCodec(codec: VideoCodec) = _state.update { it.copy(selectedCodec = codec) }

    fun selectAudio(id: Int) = _state.update { it.copy(selectedAudioId = id) }

    /** Changes the chosen extras; [transform] sets their flags, which the chosen items then bound. */
    fun updateExtras(transform: (ParseUiState) -> ParseUiState) =
        _state.update { transform(it).let { next -> next.restrictExtraSelections(next.selectedMediaTypes()) }.withResolvedOpusImageSelection() }

    fun setSubtitleSelection(selection: SubtitleLanguageSelection) = _state.update { it.copy(subtitleSelection = selection) }

    fun autoStreamRequestKeyOrNull(state: ParseUiState): StreamRequestKey? =
        state.takeIf { it.canAutoLoadStream() }?.streamRequestKeyOrNull()

    /** Loads the selected item's streams and picks the default ones. */
    fun loadStream() {
        val snapshot = _state.value
        val key = snapshot.streamRequestKeyOrNull() ?: return
        val item = snapshot.items[snapshot.selectedItemIndex]
        loadingStreamKey = key
        _state.update { it.withoutLoadedStreams().copy(streamsLoadingKey = key) }
        viewModelScope.launch {
            try {
                val (videos, audios) = mediaRepository.playUrl(item)
                loadedStreamKey = key
                failedStreamKey = null
                _state.update { if (it.streamRequestKeyOrNull() == key) it.withStreams(videos, audios) else it }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                failedStreamKey = key
                logFailure("stream", error)
                _state.update { it.copy(streamsLoadingKey = null, error = mapError(error)) }
            } finally {
                if (loadingStreamKey == key) loadingStreamKey = null
            }
        }
    }

    private fun ParseUiState.withStreams(videos: List<VideoStream>, audios: List<AudioStream>): ParseUiState {
        val defaults = settings.defaultDownloadQuality
        val qualities = videos.map { it.id }.distinct()
            .map { QualityOption(it, qualityLabel(it)) }.sortedWith(QualityOptionDescendingComparator())
        val audioOptions = audios.map { AudioOption(it.id, audioLabel(it.id)) }.distinct().sortedWith(AudioOptionDescendingComparator())
        val quality = when (defaults.mode) {
            DownloadQualityMode.Highest -> qualities.firstOrNull()
            DownloadQualityMode.Lowest -> qualities.lastOrNull()
            DownloadQualityMode.Fixed -> qualities.firstOrNull { it.id <= defaults.resolutionId } ?: qualities.lastOrNull()
        }
        val audio = when (defaults.mode) {
            DownloadQualityMode.Highest -> audioOptions.firstOrNull()
            DownloadQualityMode.Lowest -> audioOptions.lastOrNull()
            DownloadQualityMode.Fixed -> audioOptions.firstOrNull { it.id == defaults.audioBitrateId } ?: audioOptions.firstOrNull()
        }
        val codecs = videos.filter { it.id == quality?.id }.mapNotNull { it.codec }.distinct().sortedWith(VideoCodecAscendingComparator())
        val preferred = VideoCodec.entries.firstOrNull { it.name == defaults.codec.name }
        return copy(
            streamsLoadingKey = null,
            videoStreams = videos,
            audioStreams = audios,
            availableQualities = qualities,
            compatibleCodecs = codecs,
            compatibleAudioCodecs = audioOptions,
            selectedQualityId = quality?.id,
            selectedCodec = preferred?.takeIf { defaults.mode == DownloadQualityMode.Fixed && it in codecs } ?: codecs.firstOrNull(),
            selectedAudioId = audio?.id,
        )
    }

    internal fun applyUpperFollowerCount(mid: Long, count: Long) = _state.update { current ->
        fun MediaUpper?.filled() = if (this != null && this.mid == mid) copy(followerCount = count) else this
        val info = current.mediaInfo ?: return@update current
        current.copy(
            mediaInfo = info.copy(nfo = info.nfo.copy(upper = info.nfo.upper.filled())),
            items = current.items.map { it.copy(upper = it.upper.filled()) },
        )
    }

    /** Starts loading the details of the listed items that are known only by their listing. */
    private fun supplementPresentations() {
        val snapshot = _state.value
        val info = snapshot.mediaInfo ?: return
        val generation = extrasRefreshGeneration
        snapshot.items.forEachIndexed { index, item ->
            if (!shouldSupplementPresentation(info, item)) return@forEachIndexed
            val key = itemCacheKey(item) ?: return@forEachIndexed
            itemPresentationCache[key]?.let { return@forEachIndexed applyItemPresentation(index, key, it) }
            if (itemPresentationRequests[key] == generation) return@forEachIndexed
            itemPresentationRequests[key] = generation
            viewModelScope.launch { refreshItemPresentationTask(generation, key, index, info, item) }
        }
    }

    internal fun itemCacheKey(item: MediaItem): String? = buildPresentationDetailQuery(item)?.id

    internal fun applyItemPresentation(index: Int, itemKey: String, item: MediaItem) = _state.update { current ->
        val listed = current.items.getOrNull(index)
        if (listed == null || itemCacheKey(listed) != itemKey) current
        else current.copy(items = current.items.toMutableList().also { it[index] = item.copy(index = listed.index, title = listed.title) })
    }

    internal suspend fun fetchPresentationDetail(info: MediaInfo, item: MediaItem): ItemPresentationDetail? {
        val query = buildPresentationDetailQuery(item) ?: return null
        val parsed = mediaRepository.parse(query.id, query.options)
        val first = parsed.items.firstOrNull() ?: return null
        return ItemPresentationDetail(
            first.copy(
                coverUrl = parsed.info.coverUrl,
                duration = first.metadata.videoParts.sumOf { it.duration }.takeIf { it > 0 } ?: first.duration,
                metadata = first.metadata.copy(presentationDetailsComplete = true),
            ),
        )
    }

    /** Copies the chosen items' subtitles: one at once, several through the preview sheet. */
    fun copySubtitles() = copyEntries(
        markdown = false,
        build = { snapshot, info, indices -> SubtitleCopyEntriesTask(this, snapshot, info, indices)() },
        single = { ParseEvent.CopySingleSubtitle(it) },
        preview = { CopyPreviewItem(it.language?.let { language -> "${it.title} · $language" } ?: it.title, it.title, it.language, it.text, it.error ?: string(R.string.parse_subtitle_unavailable)) },
    )

    fun copyAiSummary() = copyEntries(
        markdown = true,
        build = { snapshot, info, indices -> AiSummaryCopyEntriesTask(this, snapshot, info, indices)() },
        single = { ParseEvent.CopySingleAiSummary(it) },
        preview = { CopyPreviewItem(it.title, it.title, null, it.content, it.error ?: string(R.string.parse_ai_summary_unavailable)) },
    )

    fun dismissCopyPreview() {
        _copyPreview.value = null
    }

    private fun <T> copyEntries(
        markdown: Boolean,
        build: suspend (ParseUiState, MediaInfo, List<Int>) -> List<T>,
        single: (T) -> ParseEvent,
        preview: (T) -> CopyPreviewItem,
    ) {
        val snapshot = _state.value
        val info = snapshot.mediaInfo ?: return
        viewModelScope.launch {
            val entries = build(snapshot, info, snapshot.selectedItemIndices)
            if (entries.size == 1) _events.send(single(entries.single())) else _copyPreview.value = CopyPreview(entries.map(preview), markdown)
        }
    }

    internal suspend fun buildSubtitleCopyEntries(snapshot: ParseUiState, info: MediaInfo, selectedIndices: List<Int>): List<SubtitleCopyEntry> =
        selectedIndices.mapNotNull(snapshot.items::getOrNull).flatMap { item ->
            loadSubtitleCopyEntries(
                title = item.title,
                selection = snapshot.subtitleSelection,
                knownSubtitles = snapshot.subtitleList,
                loadSubtitles = { resolved(item).let { mediaRepository.subtitles(it.aid!!, it.cid!!) } },
                loadContent = { subtitle -> mediaRepository.subtitleLines(subtitle).joinToString("\n") { it.second } },
                unavailableMessage = string(R.string.parse_subtitle_unavailable),
                errorMessage = SubtitleCopyErrorMapper(this),
            )
        }

    internal suspend fun buildAiSummaryCopyEntries(snapshot: ParseUiState, info: MediaInfo, selectedIndices: List<Int>): List<AiSummaryCopyEntry> =
        selectedIndices.mapNotNull(snapshot.items::getOrNull).map { item ->
            try {
                val summary = mediaRepository.aiSummary(resolved(item))
                AiSummaryCopyEntry(item.title, summary, if (summary == null) string(R.string.parse_ai_summary_unavailable) else null)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                logFailure("ai-summary", error)
                AiSummaryCopyEntry(item.title, null, mapError(error))
            }
        }

    private suspend fun resolved(item: MediaItem): MediaItem =
        item.takeIf { it.aid != null && it.cid != null } ?: mediaRepository.parse(item.url).items.first()

    /** Queues the chosen items with their extras; in the external panel the event closes it. */
    fun download() {
        val snapshot = _state.value
        val info = snapshot.mediaInfo ?: return
        val indices = snapshot.selectedItemIndices.takeIf { it.isNotEmpty() } ?: return
        val validated = ValidatedDownload(snapshot, info, indices)
        _state.update { it.copy(submission = DownloadSubmissionProgress(0, indices.size)) }
        viewModelScope.launch {
            val (result, error) = withContext(container.appScope.coroutineContext) {
                enqueueDownloads(validated.state, validated.info, validated.selectedIndices, container.appScope)
            }
            _state.update { it.copy(submission = null, error = error?.let(::mapError)) }
            if (error == null && result.queuedGroups > 0) {
                // Only a download that holds an article says what the article choices are.
                val article = snapshot.selectedMediaSupports { it.supportsOpusExport }
                container.settingsRepository.update { current ->
                    val last = current.lastDownloadChoices
                    val choices = snapshot.choices().let { if (article) it else it.copy(opusContent = last.opusContent, opusImages = last.opusImages) }
                    current.copy(lastDownloadChoices = choices)
                }
                _events.send(ParseEvent.DownloadQueued)
            }
        }
    }

    internal suspend fun buildSubmitConfig(
        snapshot: ParseUiState,
        info: MediaInfo,
        selectedIndices: List<Int>,
        appScope: CoroutineScope,
    ): DownloadSubmitConfig {
        val items = selectedIndices.mapNotNull(snapshot.items::getOrNull)
        val documents = resolveSelectedOpusDocuments(appScope, items, snapshot)
        val targets = items.zip(documents).mapNotNull { (item, document) ->
            document.onFailure { logFailure("opus", it) }.getOrNull().let { if (document.isSuccess) PreparedDownloadTarget(item, it) else null }
        }
        val now = System.currentTimeMillis()
        val naming = settings.naming
        val label = DownloadGroupLabel(info.title, items.singleOrNull()?.title?.takeIf { it != info.title })
        val session = NamingSession(
            settings = naming,
            downTimeEpochSeconds = now / 1000,
            downloadRoot = container.downloadRoot.path,
            useTopLevelFolder = naming.topLevelFolderMode == TopLevelFolderMode.Always ||
                (naming.topLevelFolderMode == TopLevelFolderMode.MultipleItems && items.size > 1),
            topLevelFolderName = "${defaultDate()} ${label.title}",
        )
        var nextId = now * 1000
        val tasks = targets.flatMap { target -> downloadTasks(snapshot, info, target, session) { nextId++ } }
        return DownloadSubmitConfig(
            groups = listOfNotNull(DownloadGroup(now, label.title, label.subtitle, info.coverUrl, tasks, now).takeIf { tasks.isNotEmpty() }),
            failedItems = items.size - targets.size,
        )
    }

    private fun downloadTasks(
        snapshot: ParseUiState,
        info: MediaInfo,
        target: PreparedDownloadTarget,
        session: NamingSession,
        nextId: () -> Long,
    ): List<DownloadItem> {
        val item = target.item
        val base = baseName(snapshot, info, item, session)
        fun extra(operation: DownloadExtraTaskOperation, title: String, suffix: String, urls: List<String> = emptyList(), text: String? = null) =
            DownloadItem(nextId(), title, base + suffix, media = item, extra = DownloadExtraTaskSpec(operation), sourceUrls = urls, text = text)
        val tasks = mutableListOf<DownloadItem>()
        val output = snapshot.outputType?.takeIf { item.type.getCapabilities().supportsPlaybackStream }
        if (output != null) {
            tasks += DownloadItem(
                nextId(), item.title, base + if (output == OutputType.AudioOnly) ".m4a" else ".mp4", media = item, outputType = output,
                resolutionId = snapshot.selectedQualityId, codec = snapshot.selectedCodec, audioId = snapshot.selectedAudioId,
            )
        }
        if (snapshot.subtitleEnabled) {
            val languages = when (val selection = snapshot.subtitleSelection) {
                SubtitleLanguageSelection.All -> snapshot.subtitleList.map { it.lan }
                is SubtitleLanguageSelection.Languages -> selection.languages.toList()
            }
            val spec = DownloadExtraTaskSpec(DownloadExtraTaskOperation.SubtitleDiscovery, SubtitleTrackEmbedding(languages))
            tasks += planSubtitleDiscovery(snapshot.subtitleList.map { it.copy(url = "") }, spec).map { task ->
                DownloadItem(nextId(), task.subtitle.lanDoc, "$base.${task.subtitle.lan}.srt", media = item, extra = task.spec)
            }
        }
        if (snapshot.aiSummaryEnabled) tasks += extra(DownloadExtraTaskOperation.AiSummary, string(R.string.parse_ai_summary), ".summary.md")
        if (snapshot.nfoSingleEnabled) tasks += extra(DownloadExtraTaskOperation.Nfo, "NFO", ".nfo", text = nfo(info, item))
        if (snapshot.danmakuLiveEnabled || snapshot.danmakuHistoryEnabled) {
            tasks += extra(DownloadExtraTaskOperation.Danmaku, string(R.string.parse_danmaku), ".danmaku.xml")
        }
        info.thumbs.filter { it.id in snapshot.selectedImageIds }.forEach { thumb ->
            tasks += extra(DownloadExtraTaskOperation.Image, mapImageLabel(thumb.id) ?: thumb.id, ".${thumb.id.replace(':', '-')}.png", listOf(thumb.url))
        }
        target.opusDocument?.let { document ->
            if (snapshot.opusContentEnabled) tasks += extra(DownloadExtraTaskOperation.Opus, document.title, ".md", text = document.markdown)
            if (snapshot.opusImagesEffectivelyEnabled) {
                document.imageUrls.forEachIndexed { index, url -> tasks += extra(DownloadExtraTaskOperation.Image, document.title, ".${index + 1}.png", listOf(url)) }
            }
        }
        if (snapshot.nfoCollectionEnabled && item == snapshot.items.getOrNull(snapshot.selectedItemIndices.first())) {
            tasks += DownloadItem(nextId(), "NFO", base.substringBeforeLast('/') + "/tvshow.nfo", media = item,
                extra = DownloadExtraTaskSpec(DownloadExtraTaskOperation.Nfo), text = nfo(info, null))
        }
        return tasks
    }

    /** The item's path under the download folder, without extension, named by the naming settings. */
    private fun baseName(snapshot: ParseUiState, info: MediaInfo, item: MediaItem, session: NamingSession): String {
        val naming = session.settings
        val shape = when {
            snapshot.collectionMode -> NamingShape.Collection
            item.type == MediaType.Bangumi -> NamingShape.Bangumi
            item.type == MediaType.Music -> NamingShape.Audio
            snapshot.items.size > 1 || naming.showSinglePageNumber -> NamingShape.MultiPageVideo
            else -> NamingShape.SingleVideo
        }
        fun fill(template: String) = template
            .replace("{title}", info.title)
            .replace("{part}", item.title)
            .replace("{index}", (item.index + 1).toString())
            .replace("{upper}", item.resolvedUpper(info)?.name.orEmpty())
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .let { if (naming.cleanSeparators) it.replace(Regex("([ _-])\\1+"), "$1").trim(' ', '_', '-') else it }
            .ifBlank { "_" }
        val folder = fill(naming.template(shape, NamingTemplateScope.Folder))
        val file = fill(naming.template(shape, NamingTemplateScope.File))
        return listOfNotNull(session.topLevelFolderName?.takeIf { session.useTopLevelFolder }, folder, file).joinToString("/")
    }

    private fun nfo(info: MediaInfo, item: MediaItem?): String {
        fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val root = if (item == null) "tvshow" else "episodedetails"
        return buildString {
            appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
            appendLine("<$root>")
            appendLine("  <title>${esc(item?.title ?: info.title)}</title>")
            appendLine("  <plot>${esc(info.description)}</plot>")
            info.nfo.upper?.let { appendLine("  <studio>${esc(it.name)}</studio>") }
            info.nfo.category?.let { appendLine("  <genre>${esc(it.name)}</genre>") }
            info.nfo.tags.forEach { appendLine("  <tag>${esc(it)}</tag>") }
            appendLine("  <uniqueid type=\"site\">${esc(info.id)}</uniqueid>")
            appendLine("</$root>")
        }
    }

    /** The choices to remember from [this] state, by preference group. */
    private fun ParseUiState.choices() = DownloadChoices(
        embedSubtitles = embedSubtitlesEnabled,
        embedLyrics = embedLyricsEnabled,
        subtitles = subtitleEnabled,
        aiSummary = aiSummaryEnabled,
        nfoCollection = nfoCollectionEnabled,
        nfoSingle = nfoSingleEnabled,
        danmakuLive = danmakuLiveEnabled,
        danmakuHistory = danmakuHistoryEnabled,
        imageKinds = selectedImageIds.map { it.substringBefore(':') }.toSet(),
        opusContent = opusContentEnabled,
        opusImages = opusImagesEnabled,
    )

    /** A new parse starts with the last queued choices of the groups that are remembered. */
    private fun ParseUiState.withRememberedChoices(): ParseUiState {
        val memory = settings.downloadPreferenceMemory
        val last = settings.lastDownloadChoices
        fun remembered(group: DownloadPreferenceGroup) = memory.remembers(group)
        return copy(
            embedSubtitlesEnabled = remembered(DownloadPreferenceGroup.Embedding) && last.embedSubtitles,
            embedLyricsEnabled = remembered(DownloadPreferenceGroup.Embedding) && last.embedLyrics,
            subtitleEnabled = remembered(DownloadPreferenceGroup.MiscExports) && last.subtitles,
            aiSummaryEnabled = remembered(DownloadPreferenceGroup.MiscExports) && last.aiSummary,
            nfoCollectionEnabled = remembered(DownloadPreferenceGroup.Nfo) && last.nfoCollection,
            nfoSingleEnabled = remembered(DownloadPreferenceGroup.Nfo) && last.nfoSingle,
            danmakuLiveEnabled = remembered(DownloadPreferenceGroup.Danmaku) && last.danmakuLive,
            danmakuHistoryEnabled = remembered(DownloadPreferenceGroup.Danmaku) && last.danmakuHistory,
            selectedImageIds = if (remembered(DownloadPreferenceGroup.Images)) {
                mediaInfo?.thumbs.orEmpty().map { it.id }.filter { it.substringBefore(':') in last.imageKinds }.toSet()
            } else {
                emptySet()
            },
            opusContentEnabled = if (remembered(DownloadPreferenceGroup.Opus)) last.opusContent else opusContentEnabled,
            opusImagesEnabled = if (remembered(DownloadPreferenceGroup.Opus)) last.opusImages else opusImagesEnabled,
        )
    }

    internal fun mapImageLabel(id: String): String? = when (id.substringBefore(':')) {
        "cover" -> string(R.string.parse_image_cover)
        "avatar" -> string(R.string.parse_image_avatar)
        "frame" -> string(R.string.parse_image_frame)
        "image" -> string(R.string.parse_image_article)
        else -> null
    }

    /** The images to choose from, grouped by what they are. */
    internal fun imageGroups(): Map<String?, List<MediaThumb>> =
        ThumbLabelGrouping(_state.value.mediaInfo?.thumbs.orEmpty(), this).aggregate { _, list: MutableList<MediaThumb>?, thumb, _ ->
            (list ?: mutableListOf()).also { it += thumb }
        }

    internal fun mapError(error: Throwable): String = when (error) {
        is BiliApiException -> formatBiliApiErrorMessage(error.message, error.code, string(R.string.parse_error_unknown))
        is IllegalArgumentException -> string(R.string.parse_error_no_id)
        is IOException -> string(R.string.parse_error_network)
        else -> error.message ?: string(R.string.parse_error_unknown)
    }

    internal fun logFailure(tag: String, error: Throwable) = AppLog.w(TAG, "[$tag] failed", error)

    private fun qualityLabel(id: Int): String = QUALITY_LABELS[id]?.let(::string) ?: id.toString()

    private fun audioLabel(id: Int): String = AUDIO_LABELS[id]?.let(::string) ?: string(R.string.parse_audio_track)

    private fun string(@StringRes id: Int): String = container.appContext.getString(id)

    private companion object {
        const val COLLECTION_PAGE_SIZE = 20
        val QUALITY_LABELS = mapOf(
            16 to R.string.quality_360p, 32 to R.string.quality_480p, 64 to R.string.quality_720p, 80 to R.string.quality_1080p,
            112 to R.string.quality_1080p_plus, 116 to R.string.quality_1080p60, 120 to R.string.quality_4k,
        )
        val AUDIO_LABELS = mapOf(
            30216 to R.string.audio_64k, 30232 to R.string.audio_132k, 30280 to R.string.audio_192k,
            30250 to R.string.audio_dolby, 30251 to R.string.audio_hires,
        )
    }
}

/** Passes on the displayed uploaders that there are, dropping the nulls. */
internal class UpperFollowerTargetCollector(
    private val downstream: FlowCollector<DisplayedUpperFollowerTarget>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is DisplayedUpperFollowerTarget) downstream.emit(value)
    }
}

/** Several copied entries, shown as tabs; [markdown] entries are AI summaries. */
internal data class CopyPreview(val items: List<CopyPreviewItem>, val markdown: Boolean)
