/*
 * Draws the open-source library entry at the given index as an OpenSourceLibraryItem. The index
 * must lie in 0 until items.size, or the lookup throws.
 */
package com.dorvinia.bilitools.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.mikepenz.aboutlibraries.entity.Library

internal class LibraryListItem(
    private val items: List<Library>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        OpenSourceLibraryItem(library = items[index])
    }
}
