/*
 * Maps a list position to the key of the Library at that position; the position must be in range.
 */
package com.dorvinia.bilitools.ui.settings

import com.mikepenz.aboutlibraries.entity.Library

internal class LibraryItemKey(
    private val key: (Library) -> Any,
    private val items: List<Library>,
) : (Int) -> Any {
    override fun invoke(position: Int): Any = key(items[position])
}
