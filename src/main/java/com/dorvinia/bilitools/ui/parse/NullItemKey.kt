/*
 * A key function that ignores its argument and always returns null.
 */
package com.dorvinia.bilitools.ui.parse

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(obj: Any?): Nothing? = null
}
