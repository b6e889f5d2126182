/*
 * Turns a list index into a key by applying the key function to the item there; an out-of-range
 * index throws.
 */
package com.dorvinia.bilitools.ui.parse

internal class ItemKeyInvoker(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
