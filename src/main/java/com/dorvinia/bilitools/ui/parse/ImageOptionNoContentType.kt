/*
 * A key function that ignores its argument and always returns null.
 */
package com.dorvinia.bilitools.ui.parse

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
