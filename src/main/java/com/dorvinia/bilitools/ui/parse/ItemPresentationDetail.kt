/*
 * Wraps one MediaItem in its own type, compared by that item.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.MediaItem

internal data class ItemPresentationDetail(
    val item: MediaItem
)
