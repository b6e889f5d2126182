/*
 * Turns a key function of index and item into one of index alone.
 */
package com.dorvinia.bilitools.ui.parse

internal class MetadataItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
