/*
 * The parse screen: the link input, home tips until a result shows, then the result card, the items
 * to choose, the stream options and extras, and the download button. A non-null [onRequestClose]
 * means the external panel, which a queued download closes.
 */
package com.dorvinia.bilitools.ui.parse

import android.net.ConnectivityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil3.compose.AsyncImage
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.core.getAppContainer
import com.dorvinia.bilitools.data.model.MediaInfo
import com.dorvinia.bilitools.data.model.MediaType
import com.dorvinia.bilitools.data.model.OutputType
import com.dorvinia.bilitools.data.model.getCapabilities
import com.dorvinia.bilitools.ui.UserIdentityLabel
import com.dorvinia.bilitools.ui.eggs.HomeTipBanner
import com.dorvinia.bilitools.ui.eggs.ResultEgg
import com.dorvinia.bilitools.ui.eggs.ResultEggSticker
import com.dorvinia.bilitools.ui.eggs.rememberEasterEggCopy
import com.dorvinia.bilitools.ui.eggs.rememberHomeTipController
import com.dorvinia.bilitools.ui.eggs.text
import com.dorvinia.bilitools.ui.haptics.rememberAppHaptics
import com.dorvinia.bilitools.ui.longPressAction
import com.dorvinia.bilitools.ui.markdown.MarkdownContent
import com.dorvinia.bilitools.ui.rememberSyncedTextFieldState
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Runs the parse screen as one lazy column whose first four rows are the input, a status row, the
 * result card and a sticky selection header, followed by one row per item and then the options,
 * extras and download button. State and settings come from flows, one-shot events go to a
 * collector, and each resume refreshes the login state. Several effects tie the list to
 * pagination: scrolling to the selected item when results change, asking for the next page as the
 * last row nears, and tracking which page the first row under the header belongs to. Bottom sheets
 * and the cellular dialog follow local state and are drawn after the Scaffold.
 */
@Composable
fun ParseRoute(viewModel: ParseViewModel, isActive: Boolean, onRequestClose: (() -> Unit)? = null) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val container = context.getAppContainer()
    val settings by container.settingsRepository.settings.collectAsState()
    // The event collector started below lives as long as the view model, so it reads the close
    // callback through this holder and always calls the latest one; outside the panel a no-op
    // stands in.
    val currentOnClose = rememberUpdatedState(onRequestClose ?: {})
    // Keyed on the view model only, so recomposition does not restart collection; the boolean
    // tells the collector whether it runs in the panel.
    LaunchedEffect(viewModel) { viewModel.events.collect(ParseEventCollector(context, onRequestClose != null, currentOnClose)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, viewModel) {
        // An observer added to a lifecycle that is already resumed is brought up to date and
        // receives ON_RESUME at once, so the login state is refreshed on first composition too.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshLoginState() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect hands its disposal to this object, given both the owner and the observer.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    val eggCopy = rememberEasterEggCopy()
    // Tips exist only when egg copy has loaded and the setting is on; otherwise null disables both
    // the parse interception and the banner.
    val tips = if (eggCopy != null && settings.homeTipsEnabled) {
        rememberHomeTipController(eggCopy, takeMilestone = container.easterEggRepository::takePendingMilestone)
    } else {
        null
    }
    val forward = remember(viewModel) { ParseRequestForwarder(viewModel) }
    // The text is forwarded unless a tip controller exists and reports that it consumed it.
    val submit: (String) -> Unit = { text -> if (tips?.interceptParse(text) != true) forward(text) }
    var sheet by remember { mutableStateOf<ParseSheet?>(null) }
    var confirmCellular by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val info = state.mediaInfo
    // The rows before the first item: input, status, result card and the selection row.
    val headerCount = 4

    // A scroll request carries the target page, falling back to 1 when the pagination has no page
    // for the selected index, plus the generation and item index.
    var scrollRequest by remember { mutableStateOf<ParseScrollRequest?>(null) }
    LaunchedEffect(state.pagination.generation, info) {
        // Runs when the pagination generation or the media info changes, and only when there is
        // more than one item to scroll among.
        if (info != null && state.items.size > 1) {
            scrollRequest = ParseScrollRequest(state.pagination.pageAt(state.selectedItemIndex) ?: 1, state.pagination.generation, state.selectedItemIndex)
        }
    }
    // Adds the four header rows to turn an item index into a list index: item 5 is list row 9.
    LaunchedEffect(scrollRequest) { scrollRequest?.itemIndex?.let { scrollToCenter(listState, headerCount + it) } }
    LaunchedEffect(listState, state.items, state.pagination) {
        // Maps the last visible list row to an item index, so list row 14 is item 10, and a
        // negative value means no item row is visible yet; restarting on items and pagination
        // gives the filter the state current at that time.
        PageSelectionFilterFlow(snapshotFlow { (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) - headerCount }, state)
            .collect(AppendPageCollector(viewModel::appendPage))
    }
    // Stays 1 until the collector below first reports a page.
    var visiblePage by remember { mutableStateOf(1) }
    LaunchedEffect(listState, state.pagination) {
        // The page of the first item row below the pinned selection row, not of a row hidden behind it.
        snapshotFlow {
            val visible = listState.layoutInfo.visibleItemsInfo
            // The header's bottom edge, or Int.MIN_VALUE when it is not laid out, in which case
            // any item row counts as visible.
            val headerBottom = visible.firstOrNull { it.index == headerCount - 1 }?.let { it.offset + it.size } ?: Int.MIN_VALUE
            // Yields -1 when no item row is visible; the filter below drops it, so the page label
            // keeps its last value.
            visible.firstOrNull { it.index >= headerCount && it.offset >= headerBottom }?.let { it.index - headerCount } ?: -1
        }.filter { it >= 0 }
            .collect(PageVisibleCollector(state.pagination) { visiblePage = it })
    }

    // The app bar shows only outside the panel.
    Scaffold(
        topBar = {
            if (onRequestClose == null) TopAppBar(title = { Text(stringResource(R.string.app_name)) }, colors = GuideDefaults.topBarColors)
        },
        containerColor = GuideDefaults.pageContainerColor,
    ) { padding ->
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { ParseInput(state, viewModel, submit) }
            item {
                // While either loading flag is set, the spinner replaces the error and the tip
                // banner.
                if (state.loading || state.collectionModeLoading) {
                    Box(Modifier.fillMaxWidth(), Alignment.Center) { CircularProgressIndicator() }
                } else {
                    // A tip shows beside an error, so a blank or cheers parse still gets its line.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        // The banner shows only before a result; its parse target goes to the view
                        // model directly, skipping tip interception and the forwarder.
                        if (info == null && tips != null) HomeTipBanner(tips, loading = state.loading, active = isActive, onParseTarget = { viewModel.parse(it) })
                    }
                }
            }
            item {
                if (info != null) {
                    // The egg text depends on the media, the selected item and the current time in
                    // seconds; it is null when no result copy is loaded or detect finds no egg.
                    ResultCard(state, info, eggCopy?.result?.let { copy ->
                        ResultEgg.detect(info, state.items.getOrNull(state.selectedItemIndex), System.currentTimeMillis() / 1000)?.text(copy)
                    }) { sheet = ParseSheet.Metadata }
                }
            }
            if (info != null) {
                // Adds the sticky header as list row 3 and then the item rows, which the header
                // count above relies on.
                itemSelection(state, info, viewModel, visiblePage)
                item { Options(state, viewModel) }
                item { Extras(state, viewModel) { sheet = it } }
                item {
                    // An absent connectivity service counts as unmetered; the confirmation dialog
                    // appears only when the setting is on and the active network is metered, and
                    // the button stays disabled while nothing is selected or a submission is
                    // pending.
                    Button(
                        onClick = {
                            val metered = context.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered == true
                            if (settings.confirmCellularDownload && metered) confirmCellular = true else viewModel.download()
                        },
                        enabled = state.selectedItemIndices.isNotEmpty() && state.submission == null,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(R.string.parse_download, state.selectedItemIndices.size))
                    }
                }
            }
        }
    }
    // Only one of these sheets shows at a time; the metadata sheet also needs a result, so with
    // none it draws nothing while the state still names it.
    when (val shown = sheet) {
        ParseSheet.Metadata -> info?.let { MetadataSheet(parseResultCardDisplay(state, info).metadata) { sheet = null } }
        is ParseSheet.Subtitles -> SubtitleSheet(state, viewModel, shown.singleSelection) { sheet = null }
        null -> Unit
    }
    // The copy preview has its own state in the view model, so it can appear over one of the
    // sheets above.
    viewModel.copyPreview.collectAsState().value?.let { CopyPreviewSheet(it, viewModel::dismissCopyPreview) }
    // Confirming closes the dialog and downloads; dismissing only closes it.
    if (confirmCellular) {
        AlertDialog(
            onDismissRequest = { confirmCellular = false },
            text = { Text(stringResource(R.string.parse_cellular_confirm)) },
            confirmButton = { TextButton(onClick = { confirmCellular = false; viewModel.download() }) { Text(stringResource(R.string.parse_download_anyway)) } },
            dismissButton = { TextButton(onClick = { confirmCellular = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/**
 * Which bottom sheet is open; the subtitle variant says whether it previews one language or
 * chooses several.
 */
internal sealed interface ParseSheet {
    data object Metadata : ParseSheet

    data class Subtitles(val singleSelection: Boolean) : ParseSheet
}

@Composable
private fun ParseInput(state: ParseUiState, viewModel: ParseViewModel, submit: (String) -> Unit) {
    // Connects the field to the view model's input text and to its update callback.
    val input = rememberSyncedTextFieldState(state.inputText, viewModel::updateInput)
    Surface(shape = MaterialTheme.shapes.large, color = GuideDefaults.sectionContainerColor) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 16.dp, end = 8.dp)) {
            // Both the keyboard action and the button submit the field's own current text.
            BasicTextField(
                state = input,
                textStyle = ParseTextStyles.body.copy(color = MaterialTheme.colorScheme.onSurface),
                lineLimits = TextFieldLineLimits.SingleLine,
                onKeyboardAction = { submit(input.text.toString()) },
                decorator = SearchInputDecorator(input),
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { submit(input.text.toString()) }) { Text(stringResource(R.string.parse_action)) }
        }
    }
}

@Composable
private fun ResultCard(state: ParseUiState, info: MediaInfo, egg: String?, onShowMetadata: () -> Unit) {
    val context = LocalContext.current
    // Recomputed each composition from the state and the media info.
    val display = parseResultCardDisplay(state, info)
    // The clipboard label is the string resource chosen for the target, looked up through the
    // context.
    fun copy(target: ParseResultCopyTarget, value: String) = copyText(context, context.getString(target.labelRes()), value, null)
    Surface(shape = MaterialTheme.shapes.large, color = GuideDefaults.sectionContainerColor) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Box {
                AsyncImage(
                    model = display.coverUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.medium)
                        .longPressAction(display.coverUrl, stringResource(R.string.parse_copy_cover)) { copy(ParseResultCopyTarget.CoverUrl, display.coverUrl) },
                )
                // Sits over the bottom-start corner of the cover.
                ResultEggSticker(egg, Modifier.align(Alignment.BottomStart).padding(8.dp))
            }
            Text(
                display.title,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.longPressAction(display.title, stringResource(R.string.parse_copy_title)) { copy(ParseResultCopyTarget.Title, display.title) },
            )
            // The uploader row appears only when the display has one; its long press copies the
            // name.
            display.upper?.let { upper ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    UserIdentityLabel(
                        name = upper.name,
                        avatarUrl = upper.avatarUrl,
                        onLongClickLabel = stringResource(R.string.parse_copy_upper),
                        onLongClick = { copy(ParseResultCopyTarget.UpperName, upper.name) },
                    )
                    // Nothing is drawn when there is no follower text.
                    upper.followerText(context)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
            // A blank description hides the row; the text is cut to three lines, but a long press
            // copies all of it.
            if (display.description.isNotBlank()) {
                Text(
                    display.description,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.longPressAction(display.description, stringResource(R.string.parse_copy_description)) {
                        copy(ParseResultCopyTarget.Description, display.description)
                    },
                )
            }
            Text(display.stat.summary(context), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button shows the public id and copies it under the metadata id label.
                OutlinedButton(onClick = { copy(ParseResultCopyTarget.PublicId, info.id) }) { Text(info.id) }
                OutlinedButton(onClick = onShowMetadata) { Text(stringResource(R.string.parse_metadata)) }
            }
        }
    }
}

/**
 * The `when` lists every target without an else, so a new target will not compile until it gets a
 * label; detail values share the metadata label.
 */
private fun ParseResultCopyTarget.labelRes(): Int = when (this) {
    ParseResultCopyTarget.Title -> R.string.parse_copy_title
    ParseResultCopyTarget.Description -> R.string.parse_copy_description
    ParseResultCopyTarget.CoverUrl -> R.string.parse_copy_cover
    ParseResultCopyTarget.UpperName -> R.string.parse_copy_upper
    ParseResultCopyTarget.PublicId -> R.string.parse_meta_id
    ParseResultCopyTarget.DetailValue -> R.string.parse_metadata
}

private fun LazyListScope.itemSelection(state: ParseUiState, info: MediaInfo, viewModel: ParseViewModel, visiblePage: Int) {
    // The selection row stays on screen while the items scroll, so its page label shows the page being read.
    stickyHeader {
        // The opaque background keeps item rows from showing through while they scroll under the
        // pinned header.
        Column(Modifier.fillMaxWidth().background(GuideDefaults.pageContainerColor)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.parse_items, state.selectedItemIndices.size, state.items.size), Modifier.weight(1f))
                // The page label appears only when there is more than one page.
                if (state.pagination.pageStarts.size > 1) Text(stringResource(R.string.parse_page, visiblePage))
                // Selects all unless all are already selected: with 3 of 5 selected it selects
                // all, and with 5 of 5 it clears the selection.
                TextButton(onClick = { viewModel.setAllItemsSelected(state.selectedItemIndices.size < state.items.size) }) {
                    Text(stringResource(if (state.selectedItemIndices.size < state.items.size) R.string.parse_select_all else R.string.parse_select_none))
                }
            }
            // The collection switch shows only for collection media.
            if (info.collection) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.parse_collection_mode), Modifier.weight(1f))
                    Switch(checked = state.collectionMode, onCheckedChange = viewModel::setCollectionMode)
                }
            }
        }
    }
    // Item rows are enabled only when neither loading flag is set.
    val content = PageSelectionItemContent(
        state.items, state, info, !state.loading && !state.collectionModeLoading, viewModel::onItemClick, viewModel::onItemSelectionChange,
    )
    // Keys carry the generation, so rows from a new pagination never reuse earlier keys even for
    // the same index and link.
    items(
        count = state.items.size,
        key = PageSelectionItemKey({ index, item -> "${state.pagination.generation}:$index:${item.url}" }, state.items),
        contentType = PageSelectionContentType(state.items),
    ) { index -> content.invoke(this, index) }
}

@Composable
private fun Options(state: ParseUiState, viewModel: ParseViewModel) {
    // Nothing is drawn when the selected index has no item.
    val item = state.items.getOrNull(state.selectedItemIndex) ?: return
    if (!item.type.getCapabilities().supportsPlaybackStream) return
    // Music offers only the audio output; other types offer all three.
    val audioOnly = item.type == MediaType.Music
    val outputs = listOfNotNull(
        DropdownOption(stringResource(R.string.parse_output_audio_video), OutputType.AudioVideo).takeUnless { audioOnly },
        DropdownOption(stringResource(R.string.parse_output_video), OutputType.VideoOnly).takeUnless { audioOnly },
        DropdownOption(stringResource(R.string.parse_output_audio), OutputType.AudioOnly),
    )
    // A custom layout measures the output picker and the animated items with
    // OptionsSectionMeasurePolicy.
    Surface(shape = MaterialTheme.shapes.large, color = GuideDefaults.sectionContainerColor) {
        Layout(
            modifier = Modifier.padding(16.dp),
            measurePolicy = OptionsSectionMeasurePolicy,
            content = {
                OptionPicker(stringResource(R.string.parse_output), outputs, state.outputType, viewModel::setOutputType)
                with(OptionsSectionScope) {
                    AnimatedItem(state.streamsLoadingKey != null) { CircularProgressIndicator(Modifier.padding(4.dp)) }
                    // Quality and codec hide for audio-only output, and the audio picker below
                    // hides for video-only output.
                    AnimatedItem(state.availableQualities.isNotEmpty() && state.outputType != OutputType.AudioOnly) {
                        OptionPicker(stringResource(R.string.parse_quality), state.availableQualities.map { DropdownOption(it.label, it.id) }, state.selectedQualityId, viewModel::selectQuality)
                    }
                    AnimatedItem(state.compatibleCodecs.isNotEmpty() && state.outputType != OutputType.AudioOnly) {
                        // A codec's label is its enum name in upper case.
                        val codecs = state.compatibleCodecs.map { CodecOption(it, it.name.uppercase()) }
                        OptionPicker(stringResource(R.string.parse_codec), codecs.map { DropdownOption(it.label, it.codec) }, state.selectedCodec, viewModel::selectCodec)
                    }
                    AnimatedItem(state.compatibleAudioCodecs.isNotEmpty() && state.outputType != OutputType.VideoOnly) {
                        OptionPicker(stringResource(R.string.parse_audio), state.compatibleAudioCodecs.map { DropdownOption(it.label, it.id) }, state.selectedAudioId, viewModel::selectAudio)
                    }
                }
            },
        )
    }
}

@Composable
private fun <T> OptionPicker(label: String, options: List<DropdownOption<T>>, selected: T?, onSelect: (T) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }) {
            // Shows "—" when nothing is selected or the selected value is not among the options.
            Text("$label: ${options.firstOrNull { it.value == selected }?.label ?: "—"}")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option.label) }, onClick = { expanded = false; onSelect(option.value) })
            }
        }
    }
}

@Composable
private fun Extras(state: ParseUiState, viewModel: ParseViewModel, onOpenSheet: (ParseSheet) -> Unit) {
    // A group shows when any selected item's type supports it, so one video among several other
    // items is enough.
    val capabilities = state.selectedMediaTypes().map { it.getCapabilities() }
    fun supports(test: (com.dorvinia.bilitools.data.model.MediaCapabilities) -> Boolean) = capabilities.any(test)
    Surface(shape = MaterialTheme.shapes.large, color = GuideDefaults.sectionContainerColor) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            if (supports { it.supportsSubtitleExport }) {
                ExtraSwitch(R.string.parse_extra_subtitles, state.subtitleEnabled) { on -> viewModel.updateExtras { it.copy(subtitleEnabled = on) } }
                if (state.embedSubtitlesApplicable) {
                    ExtraSwitch(R.string.parse_extra_embed_subtitles, state.embedSubtitlesEnabled) { on -> viewModel.updateExtras { it.copy(embedSubtitlesEnabled = on) } }
                }
                Row {
                    TextButton(onClick = { onOpenSheet(ParseSheet.Subtitles(singleSelection = false)) }) { Text(stringResource(R.string.parse_subtitle_languages)) }
                    TextButton(onClick = { onOpenSheet(ParseSheet.Subtitles(singleSelection = true)) }) { Text(stringResource(R.string.parse_subtitle_preview)) }
                    TextButton(onClick = viewModel::copySubtitles) { Text(stringResource(R.string.parse_copy_subtitles)) }
                }
            }
            // Lyrics embedding needs both the state flag and a type with a playback stream.
            if (state.embedLyricsApplicable && supports { it.supportsPlaybackStream }) {
                ExtraSwitch(R.string.parse_extra_embed_lyrics, state.embedLyricsEnabled) { on -> viewModel.updateExtras { it.copy(embedLyricsEnabled = on) } }
            }
            if (supports { it.supportsAiSummaryExport }) {
                ExtraSwitch(R.string.parse_ai_summary, state.aiSummaryEnabled) { on -> viewModel.updateExtras { it.copy(aiSummaryEnabled = on) } }
                TextButton(onClick = viewModel::copyAiSummary) { Text(stringResource(R.string.parse_copy_ai_summary)) }
            }
            if (supports { it.supportsNfoExport }) {
                ExtraSwitch(R.string.parse_extra_nfo_single, state.nfoSingleEnabled) { on -> viewModel.updateExtras { it.copy(nfoSingleEnabled = on) } }
                ExtraSwitch(R.string.parse_extra_nfo_collection, state.nfoCollectionEnabled) { on -> viewModel.updateExtras { it.copy(nfoCollectionEnabled = on) } }
            }
            if (supports { it.supportsDanmakuExport }) {
                ExtraSwitch(R.string.parse_extra_danmaku_live, state.danmakuLiveEnabled) { on -> viewModel.updateExtras { it.copy(danmakuLiveEnabled = on) } }
                ExtraSwitch(R.string.parse_extra_danmaku_history, state.danmakuHistoryEnabled) { on -> viewModel.updateExtras { it.copy(danmakuHistoryEnabled = on) } }
            }
            if (supports { it.supportsOpusExport }) {
                ExtraSwitch(R.string.parse_extra_opus, state.opusContentEnabled) { on -> viewModel.updateExtras { it.copy(opusContentEnabled = on) } }
                ExtraSwitch(R.string.parse_extra_opus_images, state.opusImagesEnabled) { on -> viewModel.updateExtras { it.copy(opusImagesEnabled = on) } }
            }
            if (supports { it.supportsAuxiliaryImageExport }) ImageChoices(state, viewModel)
        }
    }
}

@Composable
private fun ExtraSwitch(label: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles the value, passing the opposite of the current one, as does the switch
    // itself.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable { onChange(!checked) }) {
        Text(stringResource(label), Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** The images to save beside the media, as chips grouped by what they are. */
@Composable
private fun ColumnScope.ImageChoices(state: ParseUiState, viewModel: ParseViewModel) {
    // A group without a label gets an empty heading, and its chips use each image's id as their
    // label.
    viewModel.imageGroups().forEach { (label, thumbs) ->
        val options = thumbs.map { ImageOption(it.id, label ?: it.id, it.url) }
        Text(label ?: "", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys are image ids, which must be unique within a group because a lazy row rejects
            // duplicate keys.
            items(
                count = options.size,
                key = ItemKeyInvoker({ (it as ImageOption).id }, options),
                contentType = ItemContentTypeInvoker(ImageOptionNoContentType, options),
            ) { index ->
                val option = options[index]
                // Tapping a chip removes its id when chosen and adds it otherwise; labels are
                // numbered only in groups of more than one image, such as "Cover 2".
                val chosen = option.id in state.selectedImageIds
                FilterChip(
                    selected = chosen,
                    onClick = { viewModel.updateExtras { it.copy(selectedImageIds = if (chosen) it.selectedImageIds - option.id else it.selectedImageIds + option.id) } },
                    label = { Text(if (options.size > 1) "${option.label} ${index + 1}" else option.label) },
                )
            }
        }
    }
}

@Composable
private fun MetadataSheet(metadata: ParseMetadataDisplay, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Widened to List<Any> for the item helpers that take it.
    val groups: List<Any> = metadata.groups
    val content = MetadataItemContent(groups) { copyText(context, context.getString(R.string.parse_metadata), it, null) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp)) {
            // Rows are keyed by their position.
            items(count = groups.size, key = MetadataItemKey({ index, _ -> index }, groups), contentType = MetadataItemType(groups)) { index ->
                content.invoke(this, index)
            }
        }
    }
}

/**
 * The subtitle languages: several to download and copy, or ([singleSelection]) one whose lines
 * of the selected item show below.
 */
@Composable
private fun SubtitleSheet(state: ParseUiState, viewModel: ParseViewModel, singleSelection: Boolean, onDismiss: () -> Unit) {
    val sheetState = rememberModalBottomSheetState()
    val scope = rememberCoroutineScope()
    // The draft copies the selection once when the sheet opens; edits stay local until Apply.
    val draft = remember { mutableStateOf(state.subtitleSelection) }
    // Defaults to the first language, or to an empty string when there are none, which skips the
    // preview.
    val draftLanguage = remember { mutableStateOf(state.subtitleList.firstOrNull()?.lan.orEmpty()) }
    val list = state.subtitleList
    // In preview mode the single draft language is marked; otherwise the languages that
    // selectSubtitles picks from the draft.
    val languages = if (singleSelection) setOf(draftLanguage.value) else selectSubtitles(list, draft.value).map { it.lan }.toSet()
    // Reloads when the mode or the language changes, and keeps an empty list in choose mode or
    // with no language.
    val cues by produceState(emptyList<SubtitleCue>(), singleSelection, draftLanguage.value) {
        if (singleSelection && draftLanguage.value.isNotEmpty()) value = viewModel.previewSubtitle(draftLanguage.value)
    }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp)) {
            Text(stringResource(R.string.parse_subtitle_languages), style = MaterialTheme.typography.titleMedium)
            if (list.isEmpty()) Text(stringResource(R.string.parse_subtitle_unavailable))
            LazyColumn(Modifier.heightIn(max = 240.dp)) {
                items(count = list.size, key = SubtitleItemKey({ it.lan }, list), contentType = SubtitleItemContentType(SubtitleNoContentType, list)) { index ->
                    SubtitleListItem(index, list, state, languages, enabled = true, singleSelection, draftLanguage, draft)
                }
            }
            if (singleSelection) {
                // Hours appear in every timestamp once any cue starts at or after one hour, that
                // is 3,600,000 ms.
                val showHours = cues.any { it.startMillis >= 3_600_000 }
                val cueContent = SubtitleCueItemContent(cues, showHours, MaterialTheme.typography.labelMedium)
                SelectionContainer {
                    LazyColumn(Modifier.heightIn(max = 240.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        items(cues.size) { index -> cueContent.invoke(this, index) }
                    }
                }
                // Waits for the sheet's hide animation before dismissing.
                TextButton(onClick = { scope.launch { hideSheet(sheetState); onDismiss() } }) { Text(stringResource(R.string.parse_close)) }
            } else {
                // Apply writes the draft to the view model first, then closes the sheet.
                Button(
                    onClick = {
                        viewModel.setSubtitleSelection(draft.value)
                        scope.launch { closeSubtitleSelectionSheet(sheetState, onDismiss) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.parse_apply)) }
            }
        }
    }
}

@Composable
private fun CopyPreviewSheet(preview: CopyPreview, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // One pager page per preview item, driven together with the tab row above it.
    val pagerState = rememberPagerState { preview.items.size }
    val scope = rememberCoroutineScope()
    val tabs = CopyPreviewTabsItemContent(preview.items, pagerState, rememberAppHaptics(), scope)
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    count = preview.items.size,
                    key = CopyPreviewTabsItemKey({ index, _ -> index }, preview.items),
                    contentType = CopyPreviewTabsContentType(preview.items),
                ) { index -> tabs(this, index) }
            }
            HorizontalPager(pagerState, Modifier.heightIn(max = 320.dp)) { page ->
                val item = preview.items[page]
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(item.title, style = MaterialTheme.typography.titleSmall)
                    item.supportingText?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    val content = item.content
                    when {
                        // A missing content shows its unavailable message in place of text.
                        content == null -> Text(item.unavailableMessage, color = MaterialTheme.colorScheme.error)
                        preview.markdown -> {
                            // Nothing is drawn for this page until the Markdown document has been
                            // built.
                            val document by produceState<com.dorvinia.bilitools.ui.markdown.MarkdownDocument?>(null, content) {
                                value = aiSummaryMarkdownPreviewDocument(content)
                            }
                            document?.let { MarkdownContent(it) }
                        }
                        else -> SelectionContainer { Text(content, style = MaterialTheme.typography.bodyMedium) }
                    }
                }
            }
            // Copies the item on the current pager page, passing its unavailable message alongside
            // its possibly missing content.
            Button(
                onClick = {
                    val item = preview.items[pagerState.currentPage]
                    copyText(context, item.tabLabel, item.content, item.unavailableMessage)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.parse_copy)) }
        }
    }
}
