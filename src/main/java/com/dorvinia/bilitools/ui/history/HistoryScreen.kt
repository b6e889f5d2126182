/*
 * The watch history, page by page with a header per day: more loads near the end, the page field
 * jumps to a page, and the filters narrow it by time and keyword. An item's download opens it on
 * Home's parse screen ([onDownload] gets its link).
 */
package com.dorvinia.bilitools.ui.history

import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.dorvinia.bilitools.R
import com.dorvinia.bilitools.core.getAppContainer
import com.dorvinia.bilitools.data.model.HistoryItem
import com.dorvinia.bilitools.ui.PageScrollState
import com.dorvinia.bilitools.ui.UserIdentityLabel
import com.dorvinia.bilitools.ui.digitsOnlyInput
import com.dorvinia.bilitools.ui.longPressAction
import com.dorvinia.bilitools.ui.parse.copyText
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.filter

/**
 * Collects the view model's state and drives loading from scroll position through several effects:
 * a first refresh, loading more near the end, tracking the visible page, loading the previous page
 * at the top, and scrolling to a jumped page.
 */
@Composable
fun HistoryScreen(viewModel: HistoryViewModel, onBack: () -> Unit, onDownload: (String) -> Unit) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val listState = rememberLazyListState()
    // pageScroll both performs the scroll to a jumped page and supplies the list's bottom content
    // padding in pixels.
    val pageScroll = remember { PageScrollState() }
    // Each jump bumps the id, so a second request for the same page still differs from the
    // previous one and restarts the scroll effect.
    var scrollRequest by remember { mutableStateOf<HistoryScrollRequest?>(null) }
    var showFilters by remember { mutableStateOf(false) }
    val lastToastError = remember { mutableStateOf<String?>(null) }
    // Keyed on the view model, so it runs once per instance, and it refreshes only when nothing is
    // loaded yet. Returning with a view model that already holds entries keeps those pages and
    // does not reload them.
    LaunchedEffect(viewModel) { if (state.isEmpty()) viewModel.refresh() }
    // Reruns whenever the error text or the entries change; the remembered last-error holder
    // persists across recompositions and is handed to the effect with the state and context.
    LaunchedEffect(state.errorText, state.entries) { toastErrorEffect(state, context, lastToastError) }
    LaunchedEffect(listState, state.entries) {
        // The restart on each entries change gives NearEndFilterFlow the current list. The
        // snapshot flow reports the last visible index, or 0 when nothing is laid out. Extra calls
        // are harmless, because loadNextPage ignores them while loading, after the end is reached
        // or while an error is shown.
        NearEndFilterFlow(snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }, state.entries)
            .collect(LoadMoreCollector(viewModel::loadNextPage))
    }
    LaunchedEffect(listState, state.entries) {
        // Maps the first visible row through the current entries and reports its page, which
        // becomes state.page. That is the page the pager field and its previous and next buttons
        // work from.
        snapshotFlow { listState.firstVisibleItemIndex }.collect(VisiblePageCollector(state.entries, viewModel::onVisiblePageChange))
    }
    LaunchedEffect(listState, state.firstPage) {
        // The condition is true only when the list sits exactly at the top, with index 0 and
        // offset 0. The filter drops the false values, and loadPreviousPage does nothing while
        // loading or once the first loaded page is 1. Keying on firstPage restarts the check after
        // a page is prepended.
        snapshotFlow { listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0 }.filter { it }
            .collect { viewModel.loadPreviousPage() }
    }
    LaunchedEffect(scrollRequest, state.entries) {
        // Nothing happens until a jump has been made.
        val request = scrollRequest ?: return@LaunchedEffect
        // The jumped page may not be loaded yet when the request is set. The effect therefore also
        // reruns on every entries change and scrolls only once a row from that page exists,
        // landing on its first row.
        val index = state.entries.indexOfFirst { it.page == request.page }
        if (index >= 0) pageScroll.scrollToPage(listState, index)
    }
    fun jump(page: Int) {
        // jumpTo clamps the page to 1..totalPages and starts a replacing load. The request stores
        // the clamped page, so with 5 pages, jump(9) waits for page 5. The refresh action is
        // simply jump(1).
        scrollRequest = HistoryScrollRequest(viewModel.jumpTo(page), (scrollRequest?.id ?: 0) + 1)
    }
    // Builds serverBaseUrl + "/space/" + authorMid and hands it to any ACTION_VIEW handler.
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when this context is not an Activity.
    val onOpenAuthor: (HistoryItem) -> Unit = { item ->
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${context.getAppContainer().serverBaseUrl}/space/${item.authorMid}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsHistoryScreen.titleText,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsHistoryScreen.backIcon) },
                actions = {
                    IconButton(onClick = { jump(1) }, content = ComposableSingletonsHistoryScreen.refreshIcon)
                    IconButton(onClick = { showFilters = !showFilters }, content = ComposableSingletonsHistoryScreen.moreFiltersIcon)
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The filter panel sits above the pager and outside the list, so toggling it shifts
            // the list down instead of scrolling with it.
            if (showFilters) HistoryFilters(state, viewModel)
            HistoryPager(state, ::jump)
            // The weight gives this box all the height left below the filters and pager. The
            // previous-page pill is then drawn over the top of the list inside it.
            Box(Modifier.weight(1f)) {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = with(LocalDensity.current) { pageScroll.bottomPaddingPx.toDp() }),
                ) {
                    // The key joins page, row index and bvid, for example "3:12:<bvid>". The index
                    // keeps keys unique even if one video appears twice. Because the index is part
                    // of it, prepending a page changes the key of every row after it.
                    items(
                        count = state.entries.size,
                        key = ItemKeyLookup({ index, entry -> "${(entry as HistoryListEntry).page}:$index:${entry.item.bvid}" }, state.entries),
                        contentType = ItemPlaceholder(state.entries),
                    ) { index ->
                        HistoryBodyItemContent(
                            items = state.entries,
                            entries = state.entries,
                            index = index,
                            onDownload = { onDownload(it.bvid) },
                            onOpenAuthor = onOpenAuthor,
                            onCopyTitle = { copyText(context, it.title, it.title, null) },
                            onCopyAuthorName = { copyText(context, it.authorName, it.authorName, null) },
                        )
                    }
                    // A single footer row follows the entries.
                    item {
                        when {
                            // The spinner shows for next-page and replacing loads only, since a
                            // previous-page load is shown by the pill at the top instead. Loading
                            // is checked first, so the retry button appears only when no load is
                            // running. When neither branch applies, the footer is empty.
                            state.loading && !state.loadingPrevious -> Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) { CircularProgressIndicator() }
                            state.errorText != null -> TextButton(onClick = viewModel::loadNextPage, content = ComposableSingletonsHistoryScreen.loadMoreFailedText)
                        }
                    }
                }
                // Overlays the list's top edge while an earlier page loads.
                PreviousPagePill(state.loadingPrevious, Modifier.align(Alignment.TopCenter))
            }
        }
    }
}

@Composable
private fun PreviousPagePill(visible: Boolean, modifier: Modifier) =
    AnimatedVisibility(visible, modifier, content = ComposableSingletonsHistoryScreen.loadingPrevPagePill)

/**
 * Time chips apply at once, the keyword applies through the buttons, and a custom range comes from
 * the date range dialog. Every path ends in setFilter, which refreshes from page 1.
 */
@Composable
private fun HistoryFilters(state: HistoryUiState, viewModel: HistoryViewModel) {
    // Custom has no chip, so while a custom range is active no chip shows as selected.
    val options = listOf(
        HistoryToggleOption(HistoryTimeFilter.All, stringResource(R.string.history_filter_all)),
        HistoryToggleOption(HistoryTimeFilter.Today, stringResource(R.string.history_filter_today)),
        HistoryToggleOption(HistoryTimeFilter.Yesterday, stringResource(R.string.history_filter_yesterday)),
        HistoryToggleOption(HistoryTimeFilter.Week, stringResource(R.string.history_filter_week)),
    )
    // The keyword field is seeded from state.keyword only when first composed; later state changes
    // do not overwrite what the user has typed.
    val keyword = rememberTextFieldState(state.keyword)
    var pickRange by remember { mutableStateOf(false) }
    Column(Modifier.padding(horizontal = 16.dp)) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip click omits the range, so the default null clears any custom range. It also
            // sends the keyword currently in the field, applying typed text that has not been
            // applied yet.
            items(options) { option ->
                FilterChip(
                    selected = state.filter == option.value,
                    onClick = { viewModel.setFilter(option.value, keyword = keyword.text.toString()) },
                    label = { Text(option.label) },
                )
            }
            item { TextButton(onClick = { pickRange = true }, content = ComposableSingletonsHistoryScreen.customRangePickText) }
        }
        OutlinedTextField(state = keyword, label = ComposableSingletonsHistoryScreen.keywordLabel, lineLimits = TextFieldLineLimits.SingleLine, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
            // Reset empties the field and the filter keyword together, so the two cannot disagree
            // afterwards.
            TextButton(onClick = { keyword.edit { replace(0, length, "") }; viewModel.setFilter(HistoryTimeFilter.All, keyword = "") }, content = ComposableSingletonsHistoryScreen.filterResetText)
            // Apply keeps the current time filter and custom range and changes only the keyword.
            TextButton(onClick = { viewModel.setFilter(state.filter, state.customRange, keyword.text.toString()) }, content = ComposableSingletonsHistoryScreen.filterApplyText)
        }
    }
    if (pickRange) {
        // The picker state is created inside the if, so it is dropped when the dialog closes and
        // each opening starts with no selection.
        val range = rememberDateRangePickerState()
        DatePickerDialog(
            onDismissRequest = { pickRange = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        pickRange = false
                        val start = range.selectedStartDateMillis
                        val end = range.selectedEndDateMillis ?: start
                        if (start != null && end != null) {
                            // Picker selections are UTC-midnight milliseconds; dividing by 1000
                            // gives seconds. Adding 86_399 stretches the end to the last second of
                            // its day, so picking one day starting at second S gives S..S+86_399.
                            // With no end selected the end falls back to the start, a single day;
                            // with no start, nothing is applied, but the dialog still closes.
                            viewModel.setFilter(HistoryTimeFilter.Custom, start / 1000 to end / 1000 + 86_399, keyword.text.toString())
                        }
                    },
                    content = ComposableSingletonsHistoryScreen.okText,
                )
            },
            dismissButton = { TextButton(onClick = { pickRange = false }, content = ComposableSingletonsHistoryScreen.cancelText) },
        ) { DateRangePicker(range, Modifier.height(480.dp)) }
    }
}

/** The page field with previous and next: it shows the page in view and jumps to a typed one. */
@Composable
private fun HistoryPager(state: HistoryUiState, onJump: (Int) -> Unit) {
    // The field starts at the current page.
    val pageInput = rememberTextFieldState(state.page.toString())
    // Tracking focus lets the sync effect rerun whenever the field gains or loses focus, as well
    // as when the visible page changes.
    val focused = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    LaunchedEffect(state.page, focused.value) { syncPageInput(pageInput, state, focused) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center, modifier = Modifier.fillMaxWidth()) {
        // Disabled on page 1. Any page passed on still goes through jumpTo's clamp.
        TextButton(onClick = { onJump(state.page - 1) }, enabled = state.page > 1, content = ComposableSingletonsHistoryScreen.pagePrevText)
        Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surfaceContainerHigh, modifier = Modifier.size(width = 64.dp, height = 36.dp)) {
            // Go parses the typed text. Empty or unparsable text gives null and triggers no jump,
            // but focus is cleared either way.
            BasicTextField(
                state = pageInput,
                inputTransformation = digitsOnlyInput(4),
                lineLimits = TextFieldLineLimits.SingleLine,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
                onKeyboardAction = {
                    pageInput.text.toString().toIntOrNull()?.let(onJump)
                    focusManager.clearFocus()
                },
                decorator = HistoryPagerCardDecorator,
                modifier = Modifier.onFocusChanged { focused.value = it.isFocused },
            )
        }
        // totalPages is at least 1, as the view model enforces.
        Text(" / ${state.totalPages}")
        // Disabled once the page in view is the last page.
        TextButton(onClick = { onJump(state.page + 1) }, enabled = state.page < state.totalPages, content = ComposableSingletonsHistoryScreen.pageNextText)
    }
}

/** Whether two view times fall on the same day. */
internal fun isSameHistorySection(viewAt: Long, other: Long): Boolean = day(viewAt) == day(other)

/** The day's name relative to today: Today, Yesterday, a few days ago, or its date. */
internal fun formatHistorySectionTitle(viewAt: Long): String =
    DateUtils.getRelativeTimeSpanString(viewAt * 1000, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString()

/**
 * Converts epoch seconds to a date in the device's time zone, so sections split at local midnight.
 * Views at 23:50 and 00:10 land under different headers.
 */
private fun day(viewAt: Long): LocalDate = Instant.ofEpochSecond(viewAt).atZone(ZoneId.systemDefault()).toLocalDate()

/**
 * The header uses the primary color, which sets it apart from the item rows.
 */
@Composable
internal fun HistoryDateHeader(title: String, modifier: Modifier) =
    Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary, modifier = modifier)

/**
 * Pairs a 14 dp spinner with the label; loadingPrevPagePill uses it for the previous-page
 * indicator.
 */
@Composable
internal fun HistoryLoadingPill(text: String) {
    Surface(shape = MaterialTheme.shapes.extraLarge, color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
            Text(text, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(start = 8.dp))
        }
    }
}

/**
 * The title's long press and the author label's long press copy the title and the name. A click on
 * the author opens their page, and the icon starts the download.
 */
@Composable
internal fun HistoryItemCard(
    item: HistoryItem,
    onDownload: () -> Unit,
    onOpenAuthor: () -> Unit,
    onCopyTitle: (HistoryItem) -> Unit,
    onCopyAuthorName: (HistoryItem) -> Unit,
    showDivider: Boolean,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            // The cover is a fixed 96×54 dp box, a 16:9 frame, and has no content description.
            AsyncImage(item.coverUrl, contentDescription = null, modifier = Modifier.size(width = 96.dp, height = 54.dp))
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // Titles stop at two lines and end with an ellipsis; the long-press action still
                // copies the full title.
                Text(
                    item.title,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.longPressAction(item.title, stringResource(R.string.parse_copy_title)) { onCopyTitle(item) },
                )
                UserIdentityLabel(
                    name = item.authorName,
                    avatarUrl = null,
                    onClick = onOpenAuthor,
                    onLongClickLabel = stringResource(R.string.parse_copy_upper),
                    onLongClick = { onCopyAuthorName(item) },
                )
            }
            IconButton(onClick = onDownload, content = ComposableSingletonsHistoryScreen.downloadIcon)
        }
        // The caller decides whether a divider follows this card.
        if (showDivider) HorizontalDivider()
    }
}
