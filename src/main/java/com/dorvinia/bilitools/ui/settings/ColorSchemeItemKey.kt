/*
 * Turns a list index into a key by applying key to items[index]. An index outside the list throws.
 */
package com.dorvinia.bilitools.ui.settings

class ColorSchemeItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
