/*
 * Forwards the list state and item index to animateScrollToCenter inside a coroutine.
 */
package com.dorvinia.bilitools.ui.parse

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToCenter(listState: LazyListState, index: Int) {
    listState.animateScrollToCenter(index)
}
