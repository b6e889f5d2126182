/*
 * Works as a key function that ignores its item and always returns null.
 */
package com.dorvinia.bilitools.ui.settings

object ColorSchemeItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
