/*
 * Maps a row index to a lazy-list content type over a fixed MediaItem list.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.MediaItem

class PageSelectionContentType(
    private val items: List<MediaItem>,
) : (Int) -> Any? {
    // Every row shares the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws when the index lies outside items.
        items[index]
        return null
    }
}
