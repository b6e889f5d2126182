/*
 * Binds a MediaItem list to the parse screen's state, media info, interaction flag and two
 * callbacks, giving a lazy-list item content lambda. Each index renders one PageSelectionRow,
 * which gets both the index and its item. The callbacks pass through unchanged.
 */
package com.dorvinia.bilitools.ui.parse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dorvinia.bilitools.data.model.MediaInfo
import com.dorvinia.bilitools.data.model.MediaItem

class PageSelectionItemContent(
    private val items: List<MediaItem>,
    private val state: ParseUiState,
    private val info: MediaInfo?,
    private val interactionEnabled: Boolean,
    private val onItemClick: (MediaItem) -> Unit,
    private val onItemSelectionChange: (MediaItem, Boolean) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items.
        val item = items[index]
        PageSelectionRow(
            state = state,
            info = info,
            index = index,
            item = item,
            interactionEnabled = interactionEnabled,
            onItemClick = onItemClick,
            onItemSelectionChange = onItemSelectionChange,
        )
    }
}
