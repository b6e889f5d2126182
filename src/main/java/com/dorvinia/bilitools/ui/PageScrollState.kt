/*
 * Scrolls a lazy list so a chosen item sits at the top, even when the list ends too soon to allow
 * it. The method first scrolls normally, then grows bottomPaddingPx by the gap left and scrolls
 * again. The wait only ends once the list's afterContentPadding shows the growth, so
 * bottomPaddingPx must reach the list's content padding.
 */
package com.dorvinia.bilitools.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

@Stable
class PageScrollState {
    var bottomPaddingPx by mutableIntStateOf(0)
        private set

    suspend fun scrollToPage(
        listState: LazyListState,
        firstItemIndex: Int,
    ) {
        listState.scrollToItem(firstItemIndex)
        val offset = listState.layoutInfo.visibleItemsInfo
            .firstOrNull { it.index == firstItemIndex }
            ?.offset
            ?: return
        // A positive offset means the list hit its end short of the top, for example 120 px short.
        if (offset <= 0) return

        // Grow the bottom padding so the item can be scrolled to the top, then wait for it to apply.
        val targetAfterContentPadding = listState.layoutInfo.afterContentPadding + offset
        // The padding only ever grows here and is never reset.
        bottomPaddingPx += offset
        // Scrolling again before the new padding is laid out would stop at the old end.
        snapshotFlow { listState.layoutInfo.afterContentPadding }
            .first { it >= targetAfterContentPadding }
        listState.scrollToItem(firstItemIndex)
    }
}
