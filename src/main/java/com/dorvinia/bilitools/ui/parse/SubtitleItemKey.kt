/*
 * Turns a per-subtitle key function into an index lookup over a fixed items list.
 */
package com.dorvinia.bilitools.ui.parse

import com.dorvinia.bilitools.data.model.SubtitleInfo

class SubtitleItemKey(
    private val key: (SubtitleInfo) -> Any,
    private val items: List<SubtitleInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
