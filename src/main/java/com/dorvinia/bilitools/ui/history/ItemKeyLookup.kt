/*
 * Reads the item at an index and passes both to key; an out-of-range index throws.
 */
package com.dorvinia.bilitools.ui.history

internal class ItemKeyLookup(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
