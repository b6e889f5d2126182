/*
 * How downloaded files and folders are named; [templates] holds the user's own templates, in which
 * {title}, {part}, {index} and {upper} stand for the media's title, the page's title, its number
 * and the uploader's name.
 */
package com.dorvinia.bilitools.data

import com.dorvinia.bilitools.core.naming.NamingShape
import com.dorvinia.bilitools.core.naming.NamingTemplateScope

data class DownloadNamingSettings(
    val cleanSeparators: Boolean = true,
    val overwriteExistingFiles: Boolean = false,
    val showSinglePageNumber: Boolean = false,
    val topLevelFolderMode: TopLevelFolderMode = TopLevelFolderMode.Never,
    val templates: Map<NamingShape, Map<NamingTemplateScope, String>> = emptyMap(),
) {
    /** The user's template for [shape] and [scope], or the shape's default. */
    fun template(shape: NamingShape, scope: NamingTemplateScope): String =
        templates[shape]?.get(scope) ?: shape.defaultTemplate(scope)
}
