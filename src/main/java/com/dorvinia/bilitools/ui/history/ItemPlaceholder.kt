/*
 * Returns null for every index after reading items[index], so an out-of-range index still throws.
 */
package com.dorvinia.bilitools.ui.history

internal class ItemPlaceholder(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
