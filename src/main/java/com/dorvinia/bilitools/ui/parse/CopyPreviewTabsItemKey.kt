/*
 * Adapts a key function that takes an index and item into the index-only key lambda that lazy
 * lists expect.
 */
package com.dorvinia.bilitools.ui.parse

internal class CopyPreviewTabsItemKey(
    private val key: (Int, CopyPreviewItem) -> Any,
    private val items: List<CopyPreviewItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
