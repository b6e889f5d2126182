/*
 * A function object that ignores its argument and always returns null.
 */
package com.dorvinia.bilitools.ui.parse

object SubtitleNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
