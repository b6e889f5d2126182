/*
 * Maps a list position to the content type of items[position], which may be null.
 */
package com.dorvinia.bilitools.ui.settings

import com.mikepenz.aboutlibraries.entity.Library

internal class LibraryContentType(
    private val contentType: (Library) -> Any?,
    private val items: List<Library>,
) : (Int) -> Any? {
    override fun invoke(position: Int): Any? = contentType(items[position])
}
