/*
 * Renders one history list row: it compares the entry with the one before it to decide whether a
 * date header comes first, then shows the item card with per-item callbacks.
 */
package com.dorvinia.bilitools.ui.history

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvinia.bilitools.data.model.HistoryItem

// Row content of the history list: a date header when the section changes, then the item card.
@Composable
internal fun LazyItemScope.HistoryBodyItemContent(
    items: List<HistoryListEntry>,
    entries: List<HistoryListEntry>,
    index: Int,
    onDownload: (HistoryItem) -> Unit,
    onOpenAuthor: (HistoryItem) -> Unit,
    onCopyTitle: (HistoryItem) -> Unit,
    onCopyAuthorName: (HistoryItem) -> Unit
) {
    val item = items[index].item
    // getOrNull returns null at index 0, so the first row always gets a header.
    val previousItem = entries.getOrNull(index - 1)?.item

    if (previousItem == null || !isSameHistorySection(item.viewAt, previousItem.viewAt)) {
        // The first header gets 2.dp of top padding and later headers get 14.dp, to set new
        // sections apart from the card above.
        HistoryDateHeader(
            title = formatHistorySectionTitle(item.viewAt),
            modifier = Modifier.padding(top = if (index == 0) 2.dp else 14.dp, bottom = 8.dp)
        )
    }

    // Keyed on both the callback and the item, so the lambda changes only when one of them
    // changes; the copy callbacks already take the item and pass through unbound.
    val onDownloadItem = androidx.compose.runtime.remember(onDownload, item) {
        { onDownload(item) }
    }
    val onOpenAuthorItem = androidx.compose.runtime.remember(onOpenAuthor, item) {
        { onOpenAuthor(item) }
    }

    HistoryItemCard(
        item = item,
        onDownload = onDownloadItem,
        onOpenAuthor = onOpenAuthorItem,
        onCopyTitle = onCopyTitle,
        onCopyAuthorName = onCopyAuthorName,
        showDivider = index != entries.lastIndex
    )
}
