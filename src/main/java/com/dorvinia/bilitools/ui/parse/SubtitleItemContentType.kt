/*
 * Turns a per-subtitle content-type function into an index lookup; the index must lie within the
 * bounds of items.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.SubtitleInfo

class SubtitleItemContentType(
    private val contentType: (SubtitleInfo) -> Any?,
    private val items: List<SubtitleInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
